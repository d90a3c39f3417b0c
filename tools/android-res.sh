#!/usr/bin/env bash
# Run by the pom once the AARs are in target/aar/{main,test}: unzips their classes into
# target/classes or target/test-classes, runs Debian's aapt over src/main/res and the AARs' res/
# (R.java for the app and each library, the resource APK with the assets for Robolectric) and
# writes Robolectric's com/android/tools/test_config.properties.
# Usage: android-res.sh <project basedir> <build directory> <app package>
set -euo pipefail
base=$1 out=$2 app_pkg=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "android-res.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
}
x=$out/aar/x gen=$out/generated-sources/r
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# attrs of the android package that framework-res.apk (API 29) knows
fw_attrs=$(aapt dump resources "$fw" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u)
res_args=() pkgs=()
for scope in main test; do
  [ "$scope" = main ] && cls=$out/classes || cls=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$cls"
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 lacks the <id name=".."/> shorthand that aapt 2 writes
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id( [^>]*)/>#<item type="id"\1/>#g' {} +
      # framework-res.apk is API 29: drop res dirs for API 30+
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      # a styleable entry for a newer framework attr becomes an app attr android_X, so that
      # R.styleable.Foo_android_X stays as library code wants it
      for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$d/res" | sed 's/.*android://; s/"//' | sort -u); do
        grep -qx "$a" <<<"$fw_attrs" ||
          grep -rlF "<attr name=\"android:$a\"" "$d/res" | xargs sed -i "s#<attr name=\"android:$a\"#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"#g"
      done
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

# R.java for every library package too (library R classes are not in classes.jar)
extra=$( (printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" || true) | paste -sd: -)
manifest=$base/src/main/AndroidManifest.xml
# the app's res/ comes first: with aapt 1 the leftmost -S wins; assets reach Robolectric only in the APK
aapt package -f -m --auto-add-overlay -I "$fw" -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -A "$base/src/main/assets" -J "$gen" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
EOT

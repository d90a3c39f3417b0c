/*
 * Checks location permissions and grant results, and shows the dialog that asks for background
 * location.
 */
package util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalverix.nationalbaptist.R

object PermissionChecker {
    /**
     * Compares against PERMISSION_GRANTED, so every other value counts as not granted.
     */
    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Foreground location: fine or coarse. */
    fun hasLocationPermission(context: Context) =
        isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Before Android Q there is no separate background permission. */
    fun hasBackgroundLocationPermission(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /**
     * An empty array, as when a request is cancelled, counts as not granted; [GRANTED, DENIED]
     * also gives false.
     */
    fun areAllGranted(grantResults: IntArray) =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** Explains why location is wanted all the time; its button asks for it with the given code. */
    fun showBackgroundLocationRationale(activity: Activity, requestCode: Int) {
        // Only the positive button makes a request, and only for ACCESS_BACKGROUND_LOCATION; the
        // result reaches the activity's onRequestPermissionsResult with requestCode. Dismissing
        // the dialog requests nothing.
        AlertDialog.Builder(activity)
            .setMessage(R.string.background_location_rationale)
            .setPositiveButton(R.string.background_location_button) { _, _ ->
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    requestCode,
                )
            }
            .show()
    }
}

/*
 * Named getters and setters over SharedPreferences keys, each taking the preferences to use; the
 * workers pass the "shared_prefs" file. Setters go through the core-ktx edit block, which applies
 * the change asynchronously. Flags that were never written read as their fixed defaults: migrated
 * is false, while guest, show_service_notification, add_geofences and first_run are true.
 */
package config

import android.content.SharedPreferences
import androidx.core.content.edit
import com.dalverix.typerks.models.AndroidDeviceInfo

/** The values kept in the "shared_prefs" SharedPreferences, one key each. */
object PreferenceStore {
    /**
     * One key shared by setToken and setAuthToken, and read back by getCvt.
     */
    private const val CVT = "cvt"

    fun isMigrated(prefs: SharedPreferences) = prefs.getBoolean("migrated", false)

    fun setMigrated(prefs: SharedPreferences, migrated: Boolean) = prefs.edit { putBoolean("migrated", migrated) }

    fun getCvt(prefs: SharedPreferences): String? = prefs.getString(CVT, null)

    /** The token of the legacy store: it is the cvt. */
    fun setToken(prefs: SharedPreferences, token: String) = setAuthToken(prefs, token)

    /** A null token forgets the cvt. */
    fun setAuthToken(prefs: SharedPreferences, token: String?) = prefs.edit { putString(CVT, token) }

    fun setNeedsTokenRefresh(prefs: SharedPreferences, needsRefresh: Boolean) =
        prefs.edit { putBoolean("needs_token_refresh", needsRefresh) }

    fun getProgramKey(prefs: SharedPreferences): String? = prefs.getString("program_key", null)

    fun setProgramKey(prefs: SharedPreferences, programKey: String) = prefs.edit { putString("program_key", programKey) }

    /** A guest until the page hands over a sign-in. */
    fun isGuest(prefs: SharedPreferences) = prefs.getBoolean("guest", true)

    /**
     * Bridge.signIn sets it to false when the page hands over a sign-in, and it stays false until
     * it is set again.
     */
    fun setGuest(prefs: SharedPreferences, guest: Boolean) = prefs.edit { putBoolean("guest", guest) }

    /**
     * Null until setMemberId runs; while it is null, the registration and message workers send
     * nothing.
     */
    fun getMemberId(prefs: SharedPreferences): String? = prefs.getString("member_id", null)

    fun setMemberId(prefs: SharedPreferences, memberId: String) = prefs.edit { putString("member_id", memberId) }

    fun setProgramName(prefs: SharedPreferences, programName: String) = prefs.edit { putString("program_name", programName) }

    fun setProgramId(prefs: SharedPreferences, programId: String) = prefs.edit { putString("program_id", programId) }

    /**
     * Stored as appJson text; a stored value that cannot be decoded as AndroidDeviceInfo throws
     * rather than giving null.
     */
    fun getDeviceInfo(prefs: SharedPreferences): AndroidDeviceInfo? =
        prefs.getString("device_info", null)?.let { appJson.decodeFromString<AndroidDeviceInfo>(it) }

    /**
     * The whole record is rewritten as one JSON string.
     */
    fun setDeviceInfo(prefs: SharedPreferences, deviceInfo: AndroidDeviceInfo) =
        prefs.edit { putString("device_info", appJson.encodeToString(deviceInfo)) }

    fun getShouldShowServiceNotification(prefs: SharedPreferences) = prefs.getBoolean("show_service_notification", true)

    fun setShouldShowServiceNotification(prefs: SharedPreferences, show: Boolean) =
        prefs.edit { putBoolean("show_service_notification", show) }

    fun getShouldAddGeofences(prefs: SharedPreferences) = prefs.getBoolean("add_geofences", true)

    fun setShouldAddGeofences(prefs: SharedPreferences, add: Boolean) = prefs.edit { putBoolean("add_geofences", add) }

    fun isFirstRun(prefs: SharedPreferences) = prefs.getBoolean("first_run", true)

    fun setFirstRun(prefs: SharedPreferences, firstRun: Boolean) = prefs.edit { putBoolean("first_run", firstRun) }
}

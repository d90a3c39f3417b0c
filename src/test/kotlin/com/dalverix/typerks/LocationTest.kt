/*
 * Robolectric tests of WebActivity's location handling. They cover the page's geolocation prompt
 * leading to a foreground and then a background permission request, the denial and rationale
 * paths, locations reaching the page and the workers, a location settings failure that is
 * resolved, and the update receiver given an empty intent. Helpers start the activity, play a
 * prompt and answer the permission request.
 */
package com.dalverix.typerks

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.location.LocationUpdateBroadcastReceiver
import com.dalverix.typerks.web.activity.WebActivity
import com.dalverix.typerks.workers.AddGeofencesWorker
import com.dalverix.typerks.workers.RequestOffersWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

class LocationTest : AppTest() {
    /**
     * setup drives the activity to resumed, and idling the main looper then runs whatever it
     * posted.
     */
    private fun startWeb(): WebActivity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /** Plays the page asking for geolocation; returns what the WebView's callback got. */
    private fun prompt(web: WebActivity): () -> Pair<Boolean, Boolean>? {
        // The callback fires only after the permission results arrive, so a lambda returns the
        // captured answer later.
        var answer: Pair<Boolean, Boolean>? = null
        shadowOf(web.findViewById<WebView>(R.id.web_view)).webChromeClient!!
            .onGeolocationPermissionsShowPrompt("https://page.test", GeolocationPermissions.Callback { _, allow, retain -> answer = allow to retain })
        return { answer }
    }

    private fun answer(web: WebActivity, granted: Boolean, vararg permissions: String) {
        // Granting in the shadow application makes later permission checks pass. The result reuses
        // the code of the last request so that the activity routes it, and every result is either
        // granted or denied.
        if (granted) shadowOf(app).grantPermissions(*permissions)
        val code = shadowOf(web).lastRequestedPermission.requestCode
        web.onRequestPermissionsResult(code, arrayOf(*permissions), IntArray(permissions.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED })
    }

    @Test
    fun promptAsksForegroundThenBackground() {
        val web = startWeb()
        val answer = prompt(web)
        // The foreground pair is asked for first. Background is asked for only after that is
        // granted, and only then does the page get allow and retain as true.
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), shadowOf(web).lastRequestedPermission.requestedPermissions.toList())
        answer(web, true, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(web).lastRequestedPermission.requestedPermissions.toList())
        answer(web, true, ACCESS_BACKGROUND_LOCATION)
        assertEquals(true to true, answer())
    }

    @Test
    fun foregroundDenialDeniesBoth() {
        val web = startWeb()
        val answer = prompt(web)
        val asked = shadowOf(web).lastRequestedPermission
        answer(web, false, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // A foreground denial answers the page with false and false, without asking for
        // background.
        assertEquals(false to false, answer())
        // denied once, the rationale is due: the page's next prompt still asks
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        prompt(web)
        // assertNotSame checks identity: a new request object means that the second prompt asked
        // again.
        assertNotSame(asked, shadowOf(web).lastRequestedPermission)
    }

    @Test
    fun backgroundRationaleAsksWithTheBackgroundCode() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        val web = startWeb()
        // With fine location granted and the background rationale due, the prompt shows the
        // rationale dialog, and its positive button makes the background request with code 2.
        prompt(web)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, shadowOf(web).lastRequestedPermission.requestCode)
    }

    @Test
    fun locationTravelsToThePage() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val web = startWeb()
        // single() fails unless exactly one notification is posted, the service one.
        assertEquals(app.getString(R.string.notification_service_text), shadowOf(notifications.single()).contentText)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        startWeb()
        assertTrue("the service notification shows once", notifications.isEmpty())
        moveTo(36.1627, -86.7816)
        val page = shadowOf(web.findViewById<WebView>(R.id.web_view))
        // The pushed location has to show up in the last script that the WebView evaluated.
        awaitTrue("the location in the page") { page.lastEvaluatedJavascript?.contains("36.1627, -86.7816") == true }
        // Moves the main looper clock forward by five minutes, the same as the 300000 ms interval
        // in LocationRequestBuilder, before the second move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        moveTo(36.17, -86.78)
        awaitTrue("the second location") { page.lastEvaluatedJavascript?.contains("36.17, -86.78") == true }
        // After two locations there is still exactly one RequestOffersWorker entry and one
        // AddGeofencesWorker entry.
        assertEquals(1, workInfos(RequestOffersWorker::class).size)
        assertEquals(1, workInfos(AddGeofencesWorker::class).size)
    }

    @Test
    fun locationOffIsResolvedThenUpdatesStart() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // With location turned off, the start shows no notification and launches the location
        // settings screen for a result.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val web = startWeb()
        assertTrue(notifications.isEmpty())
        val resolution = shadowOf(web).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.action)
        // Returning RESULT_OK from the settings screen leads to the single service notification.
        shadowOf(web).receiveResult(resolution.intent, Activity.RESULT_OK, null)
        assertEquals(1, notifications.size)
    }

    @Test
    fun updateWithoutResultOnlyLogs() {
        // An intent with no location result only logs the fixed message, and nothing is thrown.
        LocationUpdateBroadcastReceiver().onReceive(app, Intent())
        assertTrue(ShadowLog.getLogs().any { it.msg == "Unable to extract location result" })
    }
}

package com.dalverix.typerks

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.models.LastLocation
import com.dalverix.typerks.web.activity.WebActivity
import data.OffersRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import webview.WebViewLocationLoader

class WebTest : AppTest() {
    private val startUrl = "http://localhost:8765/sign-in"
    private val web by lazy {
        Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", startUrl)).setup().get()
    }
    private val webView get() = web.findViewById<WebView>(R.id.web_view)
    private val bridge get() = shadowOf(webView).getJavascriptInterface("Android") as WebViewLocationLoader.Bridge

    /** Sends the push that AccessFirebaseMessagingService broadcasts in the foreground, and taps its button. */
    private fun pushAndTap(link: String?): AlertDialog {
        web
        val push = Intent("firebase-notification").putExtra("title", "Coffee").putExtra("body", "Ten percent off")
            .putExtra("call_to_action", "Open").putExtra("dismiss_action", "Later").putExtra("call_to_action_link", link)
        LocalBroadcastManager.getInstance(app).sendBroadcast(push)
        val dialog = awaitValue("the push dialog") { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun loadsTheUrlAndHidesTheBanner() {
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val banner = web.findViewById<View>(R.id.banner)
        assertEquals(View.VISIBLE, banner.visibility)
        web.findViewById<View>(R.id.banner_close).performClick()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun bridgeSignsInRegistersAndSignsOut() {
        val server = StubServer().start()
        bridge.signIn("""{"authToken":"tok","memberId":"m1","programName":"Gold","programId":"7"}""")
        assertEquals("Phone", awaitValue("the device at the server") { server.devices["m1"] }.deviceType)
        server.stop()
        assertEquals("tok", prefs.getString("cvt", null))
        assertEquals(false, prefs.getBoolean("guest", true))
        assertEquals("Gold", prefs.getString("program_name", null))
        val repository = OffersRepository(app)
        runBlocking { repository.saveLastLocation(LastLocation(1.0, 2.0)) }

        bridge.signOut()
        awaitTrue("the sign-out") { runBlocking { repository.lastLocationFlow().first() } == null }
        assertNull(prefs.getString("cvt", null))
    }

    @Test
    fun malformedSignInIsIgnored() {
        bridge.signIn("""{"authToken":"tok"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("guest", true))
        assertNull(prefs.getString("cvt", null))
    }

    @Test
    fun foregroundPushOpensTheTargetPage() {
        prefs.edit().putString("cvt", "c1").putString("program_key", "pk").apply()
        val dialog = pushAndTap("https://x.test/offer")
        assertEquals("Ten percent off", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(
            "http://localhost:8765/target?cvt=c1&target_url=https%3A%2F%2Fx.test%2Foffer&program_key=pk",
            shadowOf(webView).lastLoadedUrl,
        )
    }

    @Test
    fun pushWithoutCvtOrLinkLoadsNothing() {
        pushAndTap("https://x.test/offer")
        prefs.edit().putString("cvt", "c1").apply()
        pushAndTap(null)
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
    }
}

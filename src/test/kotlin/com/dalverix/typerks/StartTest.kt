package com.dalverix.typerks

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.models.TutorialPage
import com.dalverix.typerks.tutorial.TutorialActivity
import com.dalverix.typerks.web.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class StartTest : AppTest() {
    private fun legacySettings() = app.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
        .putString("token", "old").putString("program_key", "oldkey").apply()

    private fun signIn(cvt: String?) = prefs.edit().putBoolean("guest", false).putString("cvt", cvt).apply()

    @Test
    fun freshInstallOpensTheTutorial() {
        val opened = launch()
        assertEquals(TutorialActivity::class.java.name, opened.component?.className)
        assertEquals(3, (opened.getSerializableExtra("pages") as Array<*>).size)
        assertEquals("http://localhost:8765/sign-in", opened.getStringExtra("signInUrl"))
        assertEquals("http://localhost:8765/create-account", opened.getStringExtra("createAccountUrl"))
        assertNotNull((app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("offers"))
    }

    @Test
    fun signedInUserOpensTheTargetPage() {
        signIn("c1")
        prefs.edit().putString("program_key", "pk").apply()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val opened = launch(launcher.putExtra("call_to_action_link", "https://x.test/offer"))
        assertEquals(WebActivity::class.java.name, opened.component?.className)
        assertEquals(
            "http://localhost:8765/target?cvt=c1&program_key=pk&target_url=https%3A%2F%2Fx.test%2Foffer",
            opened.getStringExtra("url"),
        )
    }

    @Test
    fun memberWithoutCvtOpensSignIn() {
        signIn(null)
        assertEquals("http://localhost:8765/sign-in", launch().getStringExtra("url"))
    }

    @Test
    fun legacySettingsAreMigrated() {
        legacySettings()
        signIn(null)
        assertEquals("http://localhost:8765/target?cvt=old&program_key=oldkey", launch().getStringExtra("url"))
    }

    @Test
    fun migrationKeepsCurrentValues() {
        legacySettings()
        signIn("new")
        prefs.edit().putString("program_key", "newkey").apply()
        assertEquals("http://localhost:8765/target?cvt=new&program_key=newkey", launch().getStringExtra("url"))
    }

    @Test
    fun tutorialShowsAndFollowsItsPages() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, launch()).setup().get()
        val pager = tutorial.findViewById<ViewPager2>(R.id.view_pager)
        val title = tutorial.findViewById<TextView>(R.id.title_text)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals("Offers near you", title.text)
        assertNotNull(title.typeface)
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Share your location", title.text)
        tutorial.findViewById<View>(R.id.sign_in_button).performClick()
        val web = shadowOf(tutorial).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals("http://localhost:8765/sign-in", web.getStringExtra("url"))
    }

    @Test
    fun tutorialWithoutUrlsOnlyLogs() {
        val pages = arrayOf(TutorialPage("t", "s", "tutorial_offers"))
        val tutorial = Robolectric.buildActivity(
            TutorialActivity::class.java,
            Intent(app, TutorialActivity::class.java).putExtra("pages", pages),
        ).setup().get()
        assertNull(tutorial.findViewById<ViewPager2>(R.id.view_pager).adapter)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Sign in and create account URLs are absent!" })
    }
}

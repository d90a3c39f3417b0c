package com.dalverix.typerks

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalverix.typerks.firebase.AccessFirebaseMessagingService
import com.dalverix.typerks.web.activity.WebActivity
import com.dalverix.typerks.workers.SendRegistrationToServerWorker
import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class MessagingTest : AppTest() {
    private val notificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Delivers an intent to the messaging service, as the push service does. */
    private fun deliver(intent: Intent) {
        Robolectric.buildService(AccessFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun message(link: String?) = Intent().putExtra("title", "Coffee").putExtra("body", "Ten percent off")
        .putExtra("call_to_action_link", link)

    @Test
    fun backgroundMessageBecomesANotification() {
        deliver(message("https://x.test/offer"))
        val notification = notificationManager.getNotification("https://x.test/offer".hashCode())
        assertEquals("Coffee", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(WebActivity::class.java.name, tap.component?.className)
        assertEquals("https://x.test/offer", tap.getStringExtra("url"))
        // without a link, the title makes the id
        deliver(message(null))
        assertEquals("", shadowOf(notificationManager.getNotification("Coffee".hashCode()).contentIntent).savedIntent.getStringExtra("url"))
        // no link, title or body: id 0
        deliver(Intent())
        assertEquals("", shadowOf(notificationManager.getNotification(0).contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test
    fun foregroundMessageIsShownInTheApp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val web = Robolectric.buildActivity(WebActivity::class.java).setup()
        deliver(message("https://x.test/offer"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertTrue(notifications.isEmpty())
        web.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun newTokenQueuesTheRegistration() {
        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "t1"))
        assertEquals(1, workInfos(SendRegistrationToServerWorker::class).size)
    }

    @Test
    fun registrationWaitsForASignIn() {
        // no server runs: a send would make the work retry
        val worker = TestListenableWorkerBuilder<SendRegistrationToServerWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
    }
}

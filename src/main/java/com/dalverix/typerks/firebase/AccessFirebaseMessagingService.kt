/*
 * Receives push messages, saves their title, body and action fields to the "NotificationPref"
 * shared preferences, then either hands them to in-process listeners or posts a system
 * notification. A process-lifecycle observer, registered in onCreate and removed in onDestroy,
 * keeps a foreground flag that onMessageReceived reads to choose between the two paths. The
 * notification path reads the fields back from preferences rather than from the message, so the
 * save must happen before the choice. New registration tokens are passed to a WorkManager worker
 * instead of being sent directly.
 */
package com.dalverix.typerks.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.web.activity.WebActivity
import com.dalverix.typerks.workers.SendRegistrationToServerWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import logging.AppLogger

class AccessFirebaseMessagingService : FirebaseMessagingService(), LifecycleObserver {
    /**
     * Only the observer writes this flag; it stays false until the process reaches ON_START, so
     * messages arriving before then take the notification path.
     */
    private var isInForeground: Boolean = false
    private lateinit var lifecycleObserver: LifecycleEventObserver

    /**
     * The title, body and link come from the values onMessageReceived last saved, not from a
     * message argument.
     */
    private fun showNotification(context: Context) {
        AppLogger.debug("showNotification")
        val sharedPref =
            context.getSharedPreferences(
                "NotificationPref",
                Context.MODE_PRIVATE,
            )
        val title: String? = sharedPref.getString("title", null)
        val body: String? = sharedPref.getString("body", null)

        val notificationBuilder =
            NotificationCompat.Builder(
                context,
                context.getString(R.string.notifications_offers_channel_id),
            ).apply {
                setContentTitle(title)
                setContentText(body)
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
                setAutoCancel(true)
                setSmallIcon(R.mipmap.status_icon)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                // Waits and buzzes alternate in this pattern: wait 0 ms, vibrate 100 ms, wait 0
                // ms, vibrate 100 ms.
                setVibrate(longArrayOf(0L, 100L, 0L, 100L))
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                )
                setColor(ContextCompat.getColor(context, R.color.accent))
            }

        // A missing link defaults to "", and WebActivity then receives an empty "url" extra.
        val callToActionLink = sharedPref.getString("call_to_action_link", "")

        // The id comes from the first non-empty value of link, title and body, or is 0 without one
        val notificationId =
            listOf(callToActionLink, title, body)
                .firstOrNull { !it.isNullOrEmpty() }
                .hashCode()

        // The notification id doubles as the request code, so two messages with the same id share
        // one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newer link.
        val actionIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                Intent(
                    context,
                    WebActivity::class.java,
                ).apply {
                    putExtra("url", callToActionLink)
                },
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                },
            )
        notificationBuilder.setContentIntent(
            actionIntent,
        )

        // Show the notification
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as
                NotificationManager

        // Notifying with an id that is already showing replaces that notification instead of
        // adding a second one.
        notificationManager.notify(
            notificationId,
            notificationBuilder.build(),
        )
    }

    override fun onCreate() {
        super.onCreate()
        lifecycleObserver =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        AppLogger.debug("App is in foreground")
                        isInForeground = true
                    }
                    Lifecycle.Event.ON_STOP -> {
                        AppLogger.debug("App is in background")
                        isInForeground = false
                    }
                    else -> {
                        // Do nothing for other events
                    }
                }
            }
        // A Lifecycle accepts observers only on the main thread, and a service's onCreate runs
        // there.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    override fun onDestroy() {
        // Removing the observer stops the process-wide owner from holding on to this destroyed
        // service.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        super.onDestroy()
    }

    /**
     * A data-only message has no notification block, so title and body are null.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        AppLogger.debug("onMessageReceived")
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        val data = remoteMessage.data
        val callToAction = data["call_to_action"]
        val dismissAction = data["dismiss_action"]
        val callToActionLink = data["call_to_action_link"]
        val positiveUrl = data["positive_url"]
        val negativeUrl = data["negative_url"]

        // Save the data to SharedPreferences
        val sharedPref =
            getSharedPreferences(
                "NotificationPref",
                Context.MODE_PRIVATE,
            )
        // putString with null removes the key, so fields missing from this message clear what an
        // earlier message stored.
        with(sharedPref.edit()) {
            putString("title", title)
            putString("body", body)
            putString("call_to_action", callToAction)
            putString("dismiss_action", dismissAction)
            putString("call_to_action_link", callToActionLink)
            putString("positive_url", positiveUrl)
            putString("negative_url", negativeUrl)
            // apply writes to disk in the background, but the in-memory values update at once, so
            // showNotification reads the new fields.
            apply()
        }

        if (isInForeground) {
            // App is in the foreground, so send a local broadcast
            val intent =
                Intent(
                    "firebase-notification",
                ).apply {
                    putExtra("title", title)
                    putExtra("body", body)
                    putExtra("call_to_action", callToAction)
                    putExtra("dismiss_action", dismissAction)
                    putExtra("call_to_action_link", callToActionLink)
                    putExtra("positive_url", positiveUrl)
                    putExtra("negative_url", negativeUrl)
                }
            // Only receivers registered in this process for the "firebase-notification" action get
            // this intent.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } else {
            // App is in the background, so show a notification
            showNotification(applicationContext)
        }
    }

    override fun onNewToken(token: String) {
        AppLogger.info("onNewToken")
        // Enqueuing hands the upload to WorkManager, which can run or retry it after this service
        // stops.
        SendRegistrationToServerWorker.enqueue(this, token)
    }
}

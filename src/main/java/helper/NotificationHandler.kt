/*
 * Shows an alert dialog built from a message's intent extras.
 */
package helper

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog

/** Shows a pushed message that arrived while the app is in the foreground. */
class NotificationHandler {
    fun handleNotification(activity: Activity, intent: Intent, onCallToAction: (String) -> Unit) {
        // The positive button calls onCallToAction only when call_to_action_link is present, and
        // the negative one only dismisses. Absent extras leave a null title, message or button
        // label.
        val link = intent.getStringExtra("call_to_action_link")
        AlertDialog.Builder(activity)
            .setTitle(intent.getStringExtra("title"))
            .setMessage(intent.getStringExtra("body"))
            .setPositiveButton(intent.getStringExtra("call_to_action")) { _, _ -> link?.let(onCallToAction) }
            .setNegativeButton(intent.getStringExtra("dismiss_action"), null)
            .show()
    }
}

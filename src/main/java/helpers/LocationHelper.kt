/*
 * Removes the app's geofences, and supplies the PendingIntent that sends geofence events to
 * GeofenceBroadcastReceiver; AddGeofencesWorker registers with that same intent.
 */
package helpers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dalverix.typerks.location.GeofenceBroadcastReceiver
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import logging.AppLogger

class LocationHelper(private val context: Context, private val scope: CoroutineScope) {
    /** Removes the geofences that the app added. */
    fun stop() {
        // Removal is by PendingIntent, so it clears every geofence registered with it, offer zones
        // and refresh zone alike; stop returns before the removal finishes.
        scope.launch {
            runCatching { LocationServices.getGeofencingClient(context).removeGeofences(geofencePendingIntent(context)).await() }
                .onFailure { AppLogger.error("Unable to remove geofences: ${it.message}") }
        }
    }

    companion object {
        /** Where the geofence events go; mutable, so that the location provider can add them. */
        fun geofencePendingIntent(context: Context): PendingIntent {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // Request code 0 and the same explicit intent give back the same PendingIntent on each
            // call, which lets removal match what was added.
            return PendingIntent.getBroadcast(context, 0, Intent(context, GeofenceBroadcastReceiver::class.java), flags)
        }
    }
}

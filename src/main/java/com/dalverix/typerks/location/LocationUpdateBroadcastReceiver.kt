/*
 * Receives location updates, saves each new position to the offers repository, and on the first
 * run starts the initial offer fetch. The save runs in a separate IO coroutine that nobody waits
 * for. Setup happens only when both foreground and background location permission are granted and
 * the first-run flag is still set. Later updates only save the location.
 */
package com.dalverix.typerks.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import com.dalverix.typerks.models.LastLocation
import com.dalverix.typerks.workers.AddGeofencesWorker
import com.dalverix.typerks.workers.RequestOffersWorker
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import data.OffersRepository
import util.PermissionChecker
import config.PreferenceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logging.AppLogger

/**
 * BroadcastReceiver for receiving location updates.
 */
class LocationUpdateBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        AppLogger.debug("onReceive location update")

        AppLogger.debug("Has LocationResult?: ${LocationResult.hasResult(intent)}")
        AppLogger.debug("Has LocationAvailability?: ${LocationAvailability.hasLocationAvailability(intent)}")

        // extractResult returns null when the intent carries no LocationResult, for example an
        // update that reports only availability.
        val result = LocationResult.extractResult(intent)

        if (result != null) {
            AppLogger.debug("WTF NEW LOCATION UPDATE ${result.lastLocation.latitude} ${result.lastLocation.longitude}")
            // If we got a result save it
            val newLocation =
                LastLocation(result.lastLocation.latitude, result.lastLocation.longitude)

            // The worker chain below gets newLocation directly, so it does not depend on this save
            // finishing first.
            GlobalScope.launch(Dispatchers.IO) {
                OffersRepository(context).saveLastLocation(newLocation)
            }

            // Without both permissions the first-run flag stays set, so a later update that has
            // them can still start the setup.
            if (PermissionChecker.hasLocationPermission(context) && PermissionChecker.hasBackgroundLocationPermission(context)) {
                val sharedPreferences =
                    context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
                val isFirstRun = PreferenceStore.isFirstRun(sharedPreferences)
                if (isFirstRun) {
                    // The flag is cleared before the work is enqueued, so only one update
                    // schedules the chain.
                    PreferenceStore.setFirstRun(sharedPreferences, false)
                    // The geofence worker runs only after the offer request for the same location
                    // succeeds.
                    WorkManager
                        .getInstance(context)
                        .beginWith(RequestOffersWorker.buildRequest(newLocation))
                        .then(AddGeofencesWorker.buildRequest(newLocation))
                        .enqueue()
                }
            }
        } else {
            AppLogger.error("Unable to extract location result")
        }
    }
}

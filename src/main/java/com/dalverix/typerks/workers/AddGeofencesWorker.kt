/*
 * Registers geofences with the location services: one enter zone for each stored offer and one
 * exit zone, the refresh zone, around the location in the worker's input. buildRequest fills that
 * input through LastLocation.toWorkData, and the offers are read once from OffersRepository.
 * Events go to LocationHelper's broadcast PendingIntent, and LocationHelper.stop uses the same
 * intent to remove the zones.
 */
package com.dalverix.typerks.workers

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.dalverix.typerks.models.LastLocation
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import data.OffersRepository
import helpers.LocationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import logging.AppLogger

/**
 * Adds an enter geofence per saved offer (request id = offer id) and an exit geofence, the refresh
 * zone, around the location.
 */
class AddGeofencesWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    @SuppressLint("MissingPermission")
    override suspend fun doWork(): Result {
        // Keys absent from the input read as 0.0.
        val location = inputData.toLastLocation()
        // first() takes only the current snapshot; a store where no offers were ever saved gives
        // null, which is treated as no offer zones.
        val offers = OffersRepository(applicationContext).offersFlow().first() ?: emptyList()
        // Request ids are the offer ids as text, so offer 42 gives "42", and the refresh zone
        // comes last; adding an id that is already registered replaces the earlier geofence with
        // that id.
        val geofences = offers.map {
            geofence("${it.id}", it.latitude, it.longitude, it.radius, Geofence.GEOFENCE_TRANSITION_ENTER)
        } + geofence(REFRESH_ZONE_ID, location.latitude, location.longitude, REFRESH_ZONE_RADIUS_METERS, Geofence.GEOFENCE_TRANSITION_EXIT)
        // INITIAL_TRIGGER_ENTER makes an offer zone that the device is already inside fire at
        // once.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
        // Any exception while adding ends the work as failed, and WorkManager does not retry it.
        return try {
            LocationServices.getGeofencingClient(applicationContext)
                .addGeofences(request, LocationHelper.geofencePendingIntent(applicationContext)).await()
            Result.success()
        } catch (e: Exception) {
            AppLogger.error("Unable to add geofences: ${e.message}")
            Result.failure()
        }
    }

    private fun geofence(id: String, latitude: Double, longitude: Double, radius: Float, transition: Int) =
        Geofence.Builder()
            .setRequestId(id)
            .setCircularRegion(latitude, longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(transition)
            .build()

    companion object {
        const val REFRESH_ZONE_ID = "refresh_zone"
        // 5000 metres gives a 5 km circle; leaving it fires the exit transition.
        const val REFRESH_ZONE_RADIUS_METERS = 5000f

        fun buildRequest(location: LastLocation): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<AddGeofencesWorker>().setInputData(location.toWorkData()).build()
    }
}

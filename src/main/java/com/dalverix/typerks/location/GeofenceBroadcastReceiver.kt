/*
 * Handles geofence transition broadcasts off the main thread while keeping the broadcast alive. On
 * an enter transition, it matches the triggering geofences to the stored offers by id and, if any
 * match, enqueues a message request. On an exit transition, it reads the last saved location and
 * chains an offer request followed by a new geofence registration. Error events are logged, and
 * nothing else is done for them.
 */
package com.dalverix.typerks.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import com.dalverix.typerks.models.offers.OfferMessage
import com.dalverix.typerks.workers.AddGeofencesWorker
import com.dalverix.typerks.workers.RequestOffersWorker
import com.dalverix.typerks.workers.SendMessageRequestToServerWorker
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import data.OffersRepository
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import logging.AppLogger

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    /**
     * A geofence matches when its requestId equals the offer id as a string, so id 42 matches
     * "42"; if several offers share an id, the first one wins.
     */
    private fun findMatchingOffer(
        offers: List<OfferMessage>,
        geofence: Geofence,
    ): OfferMessage? =
        offers.find { offer -> "${offer.id}" == geofence.requestId }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        AppLogger.debug("onReceive")
        val geofencingEvent =
            GeofencingEvent.fromIntent(intent)

        // Returning here happens before goAsync, so the broadcast finishes normally.
        if (geofencingEvent.hasError()) {
            val geofencingErrorString = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
            AppLogger.error(geofencingErrorString)
            return
        }

        // Reading the repository flow suspends, so it runs in a coroutine that can outlive this
        // onReceive call; goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        // The completion handler runs whether the coroutine ends normally or throws, so
        // pendingResult.finish is called in either case.
        GlobalScope.launch {
            val offersRepository = OffersRepository(context)
            // first() takes the repository's current value, and a null list becomes empty, so
            // every enter event then finds no match.
            val offers = offersRepository.offersFlow().first() ?: emptyList()

            val triggeringGeofences =
                geofencingEvent.triggeringGeofences
            val geofenceTransition =
                geofencingEvent.geofenceTransition

            when (geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    AppLogger.debug("Entering offer zone")
                    AppLogger.debug("WTF GOT HERE 1")
                    // Geofences with no matching offer are dropped instead of producing nulls.
                    val triggeringOffers =
                        triggeringGeofences.mapNotNull { geofence ->
                            findMatchingOffer(offers, geofence)
                        }
                    AppLogger.debug("WTF GOT HERE 2")
                    if (triggeringOffers.isNotEmpty()) {
                        AppLogger.debug("WTF GOT HERE 4")
                        // Only whether any offer matched matters here, because the matched offers
                        // are not passed on.
                        SendMessageRequestToServerWorker.enqueue()
                    } else {
                        AppLogger.debug("WTF GOT HERE 3")
                        AppLogger.debug("Offers list for triggering geofences is empty")
                    }
                }
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    AppLogger.debug("Exiting refresh zone")

                    val lastLocation =
                        OffersRepository(context).lastLocationFlow().first()
                    // With no saved location, nothing is scheduled.
                    lastLocation?.let {
                        // WorkManager runs the geofence worker only after the offers request
                        // succeeds, so the geofences use freshly fetched offers.
                        WorkManager
                            .getInstance(context)
                            .beginWith(RequestOffersWorker.buildRequest(it))
                            .then(AddGeofencesWorker.buildRequest(it))
                            .enqueue()
                    }
                }
                else -> {
                    AppLogger.debug(
                        "geofence transition was not an enter or an exit: ${geofencingEvent.geofenceTransition}",
                    )
                }
            }
        }.invokeOnCompletion { pendingResult.finish() }
    }
}

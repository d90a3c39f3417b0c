/*
 * Posts the stored last location to the server's messages path for the signed-in member. The
 * member id comes from the "shared_prefs" SharedPreferences and the location from
 * OffersRepository. The offers in the answer are decoded, and only their count is logged.
 */
package com.dalverix.typerks.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalverix.typerks.models.offers.OfferMessage
import config.PreferenceStore
import config.appJson
import data.OffersRepository
import kotlinx.coroutines.flow.first
import logging.AppLogger
import java.io.IOException

/** Asks the server to send the member the offer message for the last location. */
class SendMessageRequestToServerWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        val memberId = PreferenceStore.getMemberId(prefs)
        val location = OffersRepository(applicationContext).lastLocationFlow().first()
        // With no member or no saved location there is nothing to send, so the work succeeds and
        // is not retried.
        if (memberId == null || location == null) {
            AppLogger.info("No member or location: no message to ask for")
            return Result.success()
        }
        return try {
            // A non-null body makes callServer send a POST, here the location JSON, for example
            // {"latitude":36.17,"longitude":-86.78}.
            val offers = appJson.decodeFromString<List<OfferMessage>>(
                callServer(applicationContext, "messages/$memberId", appJson.encodeToString(location)),
            )
            AppLogger.debug("The server sends the messages of ${offers.size} offers")
            Result.success()
        } catch (e: IOException) {
            AppLogger.error("Unable to ask for the offer message: ${e.message}")
            // I/O errors and non-2xx answers lead WorkManager to run the work again later.
            Result.retry()
        }
    }

    companion object {
        /** The receiver that calls this has no context to hand on: WorkManager is running by then. */
        @Suppress("DEPRECATION")
        fun enqueue() {
            WorkManager.getInstance().enqueue(OneTimeWorkRequestBuilder<SendMessageRequestToServerWorker>().build())
        }
    }
}

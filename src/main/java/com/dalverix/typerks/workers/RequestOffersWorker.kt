/*
 * Fetches the offers near the location in its input from the server and saves them to
 * OffersRepository, replacing the stored list that AddGeofencesWorker reads.
 */
package com.dalverix.typerks.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.dalverix.typerks.models.LastLocation
import com.dalverix.typerks.models.offers.OfferMessage
import config.appJson
import data.OffersRepository
import logging.AppLogger
import java.io.IOException

class RequestOffersWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val location = inputData.toLastLocation()
        // Only I/O failures are retried by WorkManager, and callServer raises one for any non-2xx
        // answer.
        val offers = try {
            // For 36.16, -86.78 the path is offers?latitude=36.16&longitude=-86.78, sent as a GET.
            callServer(applicationContext, "offers?latitude=${location.latitude}&longitude=${location.longitude}")
        } catch (e: IOException) {
            AppLogger.error("Unable to fetch offers: ${e.message}")
            return Result.retry()
        }
        OffersRepository(applicationContext).saveOffers(appJson.decodeFromString<List<OfferMessage>>(offers))
        return Result.success()
    }

    companion object {
        fun buildRequest(location: LastLocation): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<RequestOffersWorker>().setInputData(location.toWorkData()).build()
    }
}

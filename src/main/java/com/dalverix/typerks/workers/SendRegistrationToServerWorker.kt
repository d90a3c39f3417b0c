/*
 * Posts the device info saved in PreferenceStore to devices/<memberId>, with the push token from
 * the work input in place of the stored one. Callers enqueue it through enqueue(context, token).
 * It sends nothing until both a member id and device info are stored.
 */
package com.dalverix.typerks.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import config.PreferenceStore
import config.appJson
import logging.AppLogger
import java.io.IOException

/** Sends the stored device info with the push token for the signed-in member. */
class SendRegistrationToServerWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        val memberId = PreferenceStore.getMemberId(prefs)
        val deviceInfo = PreferenceStore.getDeviceInfo(prefs)
        // Returning success here ends this request for good, and the stored device info stays
        // unchanged.
        if (memberId == null || deviceInfo == null) {
            AppLogger.info("No sign-in yet: no device registration to send")
            return Result.success()
        }
        // An input without the token key falls back to the stored firebaseInstanceId.
        val token = inputData.getString(TOKEN) ?: deviceInfo.firebaseInstanceId
        return try {
            // copy changes only the token in the body sent; the stored record is not rewritten.
            callServer(applicationContext, "devices/$memberId", appJson.encodeToString(deviceInfo.copy(firebaseInstanceId = token)))
            Result.success()
        } catch (e: IOException) {
            AppLogger.error("Unable to send the device registration: ${e.message}")
            Result.retry()
        }
    }

    companion object {
        private const val TOKEN = "token"

        fun enqueue(context: Context, token: String) {
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<SendRegistrationToServerWorker>().setInputData(workDataOf(TOKEN to token)).build(),
            )
        }
    }
}

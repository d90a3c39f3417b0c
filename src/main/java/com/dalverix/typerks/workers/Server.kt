/*
 * Shared helpers for the workers: one blocking HTTP call to the server, and a round trip of
 * LastLocation through WorkManager Data.
 */
package com.dalverix.typerks.workers

import android.content.Context
import androidx.work.Data
import androidx.work.workDataOf
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.models.LastLocation
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Calls the app's server (the server URL setting plus the path): a GET, or a POST of the JSON body. */
internal fun callServer(context: Context, path: String, jsonBody: String? = null): String {
    // The server_url string and the path are joined with nothing between them, so the setting has
    // to end with the slash that the path needs.
    val connection = URL(context.getString(R.string.server_url) + path).openConnection() as HttpURLConnection
    try {
        if (jsonBody != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(jsonBody.toByteArray()) }
        }
        // Reading responseCode sends the request; any answer outside 200–299, such as 404, becomes
        // an IOException that the workers retry.
        if (connection.responseCode !in 200..299) {
            throw IOException("The server answered ${connection.responseCode} to $path")
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

internal fun LastLocation.toWorkData() = workDataOf("latitude" to latitude, "longitude" to longitude)

/**
 * Keys missing from the Data read as 0.0.
 */
internal fun Data.toLastLocation() = LastLocation(getDouble("latitude", 0.0), getDouble("longitude", 0.0))

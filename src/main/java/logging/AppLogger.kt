/*
 * Writes debug, info and error messages to Logcat under one fixed tag.
 */
package logging

import android.util.Log

object AppLogger {
    private const val TAG = "NationalBaptist"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}

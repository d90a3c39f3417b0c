/*
 * Builds a location request with balanced power accuracy and an update interval of 5 × 60 × 1000 =
 * 300000 ms, which is five minutes.
 */
package helper

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority

class LocationRequestBuilder {
    fun build(): LocationRequest =
        LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, UPDATE_INTERVAL_MILLIS).build()

    private companion object {
        const val UPDATE_INTERVAL_MILLIS = 5 * 60 * 1000L
    }
}

/*
 * Asks the location services whether the device settings meet a given location request, and
 * reports the answer through a callback.
 */
package location

import android.content.Context
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

class LocationSettingsChecker {
    /** Reports success, or the failure with its resolution when the user can mend it. */
    fun checkSettings(
        context: Context,
        locationRequest: LocationRequest,
        onResult: (success: Boolean, resolvableException: ResolvableApiException?) -> Unit,
    ) {
        val request = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        // The listeners run when the task completes; a failure that the user cannot resolve in a
        // dialog is reported as (false, null).
        LocationServices.getSettingsClient(context).checkLocationSettings(request)
            .addOnSuccessListener { onResult(true, null) }
            .addOnFailureListener { onResult(false, it as? ResolvableApiException) }
    }
}

/*
 * Stand-in for Google Play services location (fused location, settings check, geofencing), a
 * program on the device that no registry serves: only the members the app calls, handing on to
 * Android's own LocationManager.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
    fun getSettingsClient(context: Context) = SettingsClient(context.applicationContext)
    fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

/** The stand-in always asks the GPS provider, whatever the priority. */
class LocationRequest private constructor(val intervalMillis: Long) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        fun build() = LocationRequest(intervalMillis)
    }
}

/** Updates go to the caller's PendingIntent with the framework's KEY_LOCATION_CHANGED extra. */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient(private val context: Context) {
    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void?> {
        context.locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, pendingIntent)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void?> {
        context.locationManager().removeUpdates(pendingIntent)
        return Tasks.forResult(null)
    }
}

class LocationResult private constructor(val lastLocation: Location) {
    companion object {
        fun hasResult(intent: Intent) = intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)

        @Suppress("DEPRECATION")
        fun extractResult(intent: Intent) =
            intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)?.let { LocationResult(it) }
    }
}

object LocationAvailability {
    fun hasLocationAvailability(intent: Intent) = intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)
}

class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResponse

/** Succeeds when location is on; otherwise fails with a resolution that opens the location settings. */
class SettingsClient(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        if (LocationManagerCompat.isLocationEnabled(context.locationManager())) {
            return Tasks.forResult(LocationSettingsResponse())
        }
        val settings = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE,
        )
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)))
    }
}

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val transitionTypes: Int,
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var transitionTypes = 0

        fun setRequestId(id: String) = apply { requestId = id }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { this.latitude = latitude; this.longitude = longitude; this.radius = radius }
        fun setExpirationDuration(millis: Long) = this
        fun setTransitionTypes(types: Int) = apply { transitionTypes = types }
        fun build() = Geofence(requestId, latitude, longitude, radius, transitionTypes)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }
        fun addGeofences(list: List<Geofence>) = apply { geofences += list }
        fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}

object GeofenceStatusCodes {
    const val GEOFENCE_NOT_AVAILABLE = 1000

    fun getStatusCodeString(code: Int) =
        if (code == GEOFENCE_NOT_AVAILABLE) "GEOFENCE_NOT_AVAILABLE" else CommonStatusCodes.getStatusCodeString(code)
}

class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>,
) {
    fun hasError() = errorCode != -1

    companion object {
        internal const val EXTRA_ERROR = "geofencing.error"
        internal const val EXTRA_TRANSITION = "geofencing.transition"
        internal const val EXTRA_IDS = "geofencing.ids"

        fun fromIntent(intent: Intent) = GeofencingEvent(
            intent.getIntExtra(EXTRA_ERROR, -1),
            intent.getIntExtra(EXTRA_TRANSITION, -1),
            intent.getStringArrayListExtra(EXTRA_IDS).orEmpty().map { Geofence.Builder().setRequestId(it).build() },
        )
    }
}

/**
 * Keeps the added geofences, watches the locations that LocationManager reports and sends the
 * caller's PendingIntent when one is entered or left; when location goes off, the geofences are
 * dropped with GEOFENCE_NOT_AVAILABLE.
 */
@SuppressLint("MissingPermission")
class GeofencingClient(private val context: Context) {
    private class Fence(val geofence: Geofence, val pendingIntent: PendingIntent, val initialTrigger: Int) {
        var inside: Boolean? = null
    }

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
        synchronized(fences) {
            val locationManager = context.locationManager()
            if (watched !== locationManager) {
                // another device (a new process): its geofences start empty
                watched = locationManager
                fences.clear()
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, Watcher(context), Looper.getMainLooper())
            }
            val ids = request.geofences.map { it.requestId }
            fences.removeAll { it.geofence.requestId in ids }
            val added = request.geofences.map { Fence(it, pendingIntent, request.initialTrigger) }
            fences += added
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                update(context, added, it)
            }
        }
        return Tasks.forResult(null)
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void?> {
        synchronized(fences) { fences.removeAll { it.pendingIntent == pendingIntent } }
        return Tasks.forResult(null)
    }

    private class Watcher(private val context: Context) : LocationListener {
        override fun onLocationChanged(location: Location) = synchronized(fences) { update(context, fences, location) }

        override fun onProviderDisabled(provider: String) = synchronized(fences) {
            fences.map { it.pendingIntent }.distinct().forEach {
                it.send(context, 0, Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))
            }
            fences.clear()
        }
    }

    private companion object {
        val fences = mutableListOf<Fence>()
        var watched: LocationManager? = null

        /** A fence seen for the first time sends only what the initial trigger asks for. */
        fun update(context: Context, list: List<Fence>, location: Location) {
            val events = mutableMapOf<Pair<PendingIntent, Int>, MutableList<String>>()
            for (fence in list) {
                val distance = FloatArray(1)
                Location.distanceBetween(location.latitude, location.longitude, fence.geofence.latitude, fence.geofence.longitude, distance)
                val inside = distance[0] <= fence.geofence.radius
                val transition = when {
                    fence.inside == inside -> 0
                    fence.inside == null -> if (inside) fence.initialTrigger and Geofence.GEOFENCE_TRANSITION_ENTER else 0
                    inside -> Geofence.GEOFENCE_TRANSITION_ENTER
                    else -> Geofence.GEOFENCE_TRANSITION_EXIT
                }
                fence.inside = inside
                if (transition and fence.geofence.transitionTypes != 0) {
                    events.getOrPut(fence.pendingIntent to transition) { mutableListOf() } += fence.geofence.requestId
                }
            }
            events.forEach { (key, ids) ->
                key.first.send(
                    context, 0,
                    Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, key.second)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ArrayList(ids)),
                )
            }
        }
    }
}

/*
 * Backs a web screen's view with a banner flag and URL, and drives registration, location
 * tracking, geofencing and sign-out. Registration saves the auth response to shared preferences,
 * fetches the Firebase push token on the IO dispatcher, stores device info and enqueues a server
 * upload. Location updates go to a broadcast receiver through one lazily built PendingIntent.
 * Sign-out removes updates for that same PendingIntent. One-shot preference flags keep the service
 * notification and the geofence work from repeating.
 */
package app.web.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.application.AccessApplication
import com.dalverix.typerks.location.LocationUpdateBroadcastReceiver
import com.dalverix.typerks.models.AndroidDeviceInfo
import com.dalverix.typerks.models.AuthRegResponse
import com.dalverix.typerks.workers.AddGeofencesWorker
import com.dalverix.typerks.workers.RequestOffersWorker
import com.dalverix.typerks.workers.SendRegistrationToServerWorker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.messaging.FirebaseMessaging
import data.OffersRepository
import util.PermissionChecker
import config.PreferenceStore
import helpers.LocationHelper
import kotlinx.coroutines.Dispatchers
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import helper.LocationRequestBuilder
import logging.AppLogger
import java.util.TimeZone

class WebActivityViewModel(application: Application) : AndroidViewModel(application) {

    val bannerVisible = MutableLiveData(true)
    val url = MutableLiveData<String?>(null)

    private val locationHelper by lazy { LocationHelper(getApplication(), viewModelScope) }

    private val sharedPreferences =
        getApplication<AccessApplication>().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

    /**
     * Must be assigned before startLocationUpdates or signOut is called, or accessing it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient

    private val notificationId = 42

    /**
     * Built once and reused so removeLocationUpdates in signOut matches the PendingIntent that
     * requestLocationUpdates registered.
     */
    private val pendingIntent by lazy {
        // From API 31 a PendingIntent must declare its mutability; mutable lets location services
        // add location results to the broadcast intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val intent = Intent(getApplication(), LocationUpdateBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(getApplication(), 0, intent, flags)
    }

    val offersRepository = OffersRepository(getApplication())

    fun hideBanner() {
        bannerVisible.value = false
    }

    /**
     * Masks the size bits of screenLayout, so LARGE and XLARGE count as tablet, while NORMAL (2)
     * is below LARGE (3) and counts as phone.
     */
    private fun isTablet(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun hasForegroundPermission(): Boolean {
        return PermissionChecker.hasLocationPermission(getApplication())
    }

    fun hasBackgroundPermission(): Boolean {
        return PermissionChecker.hasBackgroundLocationPermission(getApplication())
    }

    fun sendRegistrationInfoToServer(response: AuthRegResponse) {
        viewModelScope.launch(Dispatchers.IO) {
            PreferenceStore.setAuthToken(sharedPreferences, response.authToken)
            PreferenceStore.setMemberId(sharedPreferences, response.memberId)
            PreferenceStore.setProgramName(sharedPreferences, response.programName)
            PreferenceStore.setProgramId(sharedPreferences, response.programId)
            val firebaseInstanceId =
                runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
            // The auth values above are already saved by this point, but without a token no device
            // info is stored and no upload is enqueued.
            if (firebaseInstanceId == null) {
                AppLogger.error("Unable to get Firebase push token")
                return@launch
            }
            getApplication<AccessApplication>().apply {
                PreferenceStore.setDeviceInfo(
                    sharedPreferences, AndroidDeviceInfo(
                        userId = getString(R.string.app_name),
                        userName = packageName,
                        deviceType = if (isTablet(this)) "Tablet" else "Phone",
                        programNumber = sharedPreferences.getString("program_name", ""),
                        timezoneId = TimeZone.getDefault().id,
                        firebaseInstanceId = firebaseInstanceId
                    )
                )
                SendRegistrationToServerWorker.enqueue(getApplication(), firebaseInstanceId)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // Nothing starts without background permission; geofences additionally need foreground
        // permission.
        if (hasBackgroundPermission()) {
            showOffersNotification()
            fusedLocationClient.requestLocationUpdates(LocationRequestBuilder().build(), pendingIntent)
            if (hasForegroundPermission()) {
                addGeofencesIfNecessary()
            }
        }
    }

    private fun showOffersNotification() {
        // The flag is cleared before posting, so the notification appears at most once until the
        // flag is set again; the fixed id makes a repost replace it.
        if (!PreferenceStore.getShouldShowServiceNotification(sharedPreferences)) {
            return
        }
        PreferenceStore.setShouldShowServiceNotification(sharedPreferences, false)
        getApplication<AccessApplication>().apply {
            NotificationManagerCompat.from(this).notify(notificationId, NotificationCompat.Builder(
                this,
                getString(R.string.notifications_offers_channel_id)
            ).setContentText(getString(R.string.notification_service_text))
                .setSmallIcon(R.mipmap.status_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build())
        }
    }

    /**
     * Reuses the same pendingIntent so removal matches the registered request.
     */
    fun signOut() {
        fusedLocationClient.removeLocationUpdates(pendingIntent)
        locationHelper.stop()
        // Cancels every WorkManager job of the app, including registration and geofence work.
        WorkManager.getInstance(getApplication()).cancelAllWork()
        // Runs in viewModelScope, so clearing stops if the ViewModel is cleared first.
        viewModelScope.launch { offersRepository.clear() }
    }

    private fun addGeofencesIfNecessary() {
        viewModelScope.launch {
            // Takes only the current value; with no stored location it returns early and leaves
            // the geofence flag set, so a later call can retry.
            val lastLocation = offersRepository.lastLocationFlow().first() ?: return@launch
            if (PreferenceStore.getShouldAddGeofences(sharedPreferences)) {
                // The flag is cleared before enqueueing, so overlapping calls enqueue the chain
                // once; AddGeofencesWorker runs only after RequestOffersWorker succeeds.
                PreferenceStore.setShouldAddGeofences(sharedPreferences, false)
                WorkManager.getInstance(getApplication())
                    .beginWith(RequestOffersWorker.buildRequest(lastLocation))
                    .then(AddGeofencesWorker.buildRequest(lastLocation))
                    .enqueue()
            }
        }
    }

}

/*
 * Hosts a WebView for a URL taken from the intent and feeds device location and push notifications
 * into it. onCreate wires the view model, the fused location client, a launcher for settings
 * resolution and a notification receiver. It then gives the WebView to WebViewLocationLoader, with
 * handleLocationPermissions as the geolocation permission handler, and starts collecting
 * last-location emissions that are sent into the page. Each onStart registers the receiver and
 * checks location settings, which either starts updates or opens the system resolution dialog, and
 * onStop unregisters the receiver. Permission requests go through a foreground step and then a
 * background step, and their results are routed by request code to stored callbacks.
 */
package com.dalverix.typerks.web.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.SharedPreferences
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalverix.typerks.activities.BaseActivity
import com.google.android.gms.location.LocationServices
import databinding.WebBinding
import helper.LocationRequestBuilder
import helper.NotificationHandler
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import location.LocationSettingsChecker
import logging.AppLogger
import util.PermissionChecker
import config.PreferenceStore
import config.UrlBuilder
import app.web.viewmodel.WebActivityViewModel
import webview.WebViewLocationLoader

class WebActivity : BaseActivity() {
    private val viewModel: WebActivityViewModel by viewModels()
    private lateinit var binding: WebBinding
    private lateinit var webView: WebView
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var notificationBroadcastReceiver: BroadcastReceiver
    
    private lateinit var locationResolutionLauncher: ActivityResultLauncher<IntentSenderRequest>
    /**
     * These hold the pending callbacks between a permission request and
     * onRequestPermissionsResult, and each new request replaces the one before it.
     */
    private var foregroundCallback: ((Boolean) -> Unit)? = null
    private var backgroundCallback: ((Boolean) -> Unit)? = null
    /**
     * The two codes let onRequestPermissionsResult tell foreground results from background
     * results.
     */
    private val foregroundRequestCode = 1
    private val backgroundRequestCode = 2

    /**
     * Guard set by updateLocation and cleared when the location flow emits, so updates are started
     * again only after a location arrives.
     */
    private var locationUpdating: Boolean = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebBinding.inflate(layoutInflater)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        setContentView(binding.root)
        webView = binding.webView
        // With no intent or no "url" extra, the view model receives null.
        val urlToDisplay = intent?.getStringExtra("url")
        viewModel.url.value = urlToDisplay
        viewModel.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Registration happens here because result launchers must be registered before the
        // activity reaches STARTED.
        locationResolutionLauncher = registerLocationResolutionLauncher()
        sharedPreferences = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        notificationBroadcastReceiver = createNotificationReceiver()
        
        setupWebView()
        listenForLocationUpdates()
    }
    
    private fun registerLocationResolutionLauncher(): ActivityResultLauncher<IntentSenderRequest> {
        // RESULT_OK restarts the update path, RESULT_CANCELED only logs, and any other code is
        // ignored.
        return registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            when (result.resultCode) {
                RESULT_OK -> {
                    AppLogger.debug("All required changes were made for location services")
                    updateLocation()
                }
                RESULT_CANCELED -> AppLogger.error("Location services not satisfied")
            }
        }
    }
    
    private fun createNotificationReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                NotificationHandler().handleNotification(this@WebActivity, intent) { targetUrl ->
                    val cvt = PreferenceStore.getCvt(sharedPreferences) ?: return@handleNotification
                    // The map always holds cvt and target_url, and program_key is added only when
                    // one is stored, giving two or three parameters.
                    val urlParams = mutableMapOf(
                        "cvt" to cvt,
                        "target_url" to targetUrl
                    )
                    val programKey = PreferenceStore.getProgramKey(sharedPreferences)
                    if(programKey != null) {
                        urlParams["program_key"] = programKey
                    }
                    val configuredUrl = UrlBuilder.instance.buildTargetUrl(urlParams)
                    webView.loadUrl(configuredUrl)
                }
            }
        }
    }
    /**
     * Permission already held: the callback runs at once. Otherwise the system dialog is shown,
     * with or without a pending rationale, and the callback runs when its foreground result
     * arrives.
     */
    private fun requestLocationPermissions(callback: (Boolean) -> Unit) {
        // When permission is already held, the callback runs synchronously and foregroundCallback
        // is left untouched.
        if(PermissionChecker.hasLocationPermission(this)) {
            callback(true)
        } else {
            foregroundCallback = callback
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                foregroundRequestCode
            )
        }
    }

    private fun requestBackgroundLocation(callback: ((Boolean) -> Unit)?) {
        // Below Android Q background location is not a separate permission, so it counts as
        // granted.
        if(VERSION.SDK_INT >= VERSION_CODES.Q) {
            if(!PermissionChecker.hasBackgroundLocationPermission(this)) {
                val shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

                // The callback is stored before both branches so that a result arriving under
                // backgroundRequestCode can reach it.
                backgroundCallback = callback
                if(shouldShowRationale) {
                    PermissionChecker.showBackgroundLocationRationale(
                        this,
                        backgroundRequestCode
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        backgroundRequestCode
                    )
                }
            } else callback?.invoke(true)
        } else callback?.invoke(true)
    }
    
    private fun onBackgroundPermissionResult(grantResults: IntArray) {
        // A result with no pending callback is dropped; the callback is not cleared afterwards.
        val callback = backgroundCallback ?: return
        val areGranted = PermissionChecker.areAllGranted(grantResults)
        callback.invoke(areGranted)
    }
    
    private fun onForegroundPermissionResult(grantResults: IntArray) {
        // A new grant first triggers a settings check so updates can start before the caller is
        // told; a denial skips that check.
        if(PermissionChecker.areAllGranted(grantResults)) {
            checkLocationSettings()
            foregroundCallback?.invoke(true)
        } else {
            foregroundCallback?.invoke(false)
        }
    }
    
    /**
     * The GeolocationPermissions callback takes origin, allow and retain, and every path answers
     * it exactly once.
     */
    private fun handleLocationPermissions(origin: String, callback: GeolocationPermissions.Callback?) {
        AppLogger.debug("WTF HandleLocationPermissions")
        requestLocationPermissions { areGranted ->
            if(areGranted) {
                requestBackgroundLocation {
                    // The background result decides both allow and retain, so a grant is also
                    // remembered for this origin.
                    callback?.invoke(origin, it, it)
                }
            } else {
                callback?.invoke(origin, false, false)
            }
        }
    }
    
    private fun listenForLocationUpdates() {
        // whenStarted suspends collection while the activity is below STARTED and resumes it on
        // return.
        lifecycleScope.launch {
            whenStarted {
                viewModel.offersRepository.lastLocationFlow().collect {
                    AppLogger.debug("WTF GOt last location")
                    // Clearing the guard lets the next settings check or resolution start updates
                    // again.
                    locationUpdating = false
                    WebViewLocationLoader.sendLocation(webView, it)
                }
            }
        }
    }
    
    private fun registerNotificationReceiver() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        // Only local broadcasts sent with this exact action reach the receiver.
        filter.addAction("firebase-notification")
        broadcastManager.registerReceiver(notificationBroadcastReceiver, filter)
    }
    
    private fun setupWebView() {
        // The main-looper Handler lets the loader post work back to the UI thread.
        WebViewLocationLoader.setup(webView, viewModel, sharedPreferences, ::handleLocationPermissions, Handler(Looper.getMainLooper()))
    }
    
    private fun unregisterNotificationReceiver() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(notificationBroadcastReceiver)
    }
    
    override fun onStart() {
        super.onStart()
        AppLogger.debug("WTF onStart")
        // Registration here pairs with unregistration in onStop, so notifications are handled only
        // while the activity is visible.
        registerNotificationReceiver()
        checkLocationSettings()
    }
    
    private fun checkLocationSettings() {
        val locationSettingsChecker = LocationSettingsChecker()
        val locationRequest = LocationRequestBuilder().build()
        // Success starts updates, a failure with an exception opens its resolution, and a failure
        // with no exception does nothing.
        locationSettingsChecker.checkSettings(applicationContext, locationRequest) { success, exception ->
            if (success) {
                AppLogger.debug("WTF updating foreground location")
                updateLocation()
            } else if (exception != null) {
                try {
                    // The resolution result comes back through locationResolutionLauncher, which
                    // calls updateLocation on RESULT_OK.
                    locationResolutionLauncher.launch(IntentSenderRequest.Builder(exception.resolution).build())
                } catch (e: IntentSender.SendIntentException) {
                    AppLogger.error("Location settings resolution failed!")
                }
            }
        }
    }
    
    @SuppressLint("MissingPermission")
    private fun updateLocation() {
        AppLogger.debug("WTF BEFORE Updating location")
        // Both checks must pass: without permission nothing starts, and while locationUpdating is
        // true repeated calls do nothing.
        if(PermissionChecker.hasLocationPermission(this) && !locationUpdating) {
            AppLogger.debug("WTF AFTER Updating location")
            locationUpdating = true
            viewModel.startLocationUpdates()
        }
    }
    
    override fun onStop() {
        super.onStop()
        AppLogger.debug("WTF onStop")
        unregisterNotificationReceiver()
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    
        // Request codes other than the two known ones are ignored.
        when(requestCode){
            foregroundRequestCode -> onForegroundPermissionResult(grantResults)
            backgroundRequestCode -> onBackgroundPermissionResult(grantResults)
        }
    }
}

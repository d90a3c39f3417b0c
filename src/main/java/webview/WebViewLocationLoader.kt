/*
 * Sets up a WebView for the web app and pushes locations into it. setup turns on JavaScript and
 * geolocation, hands the page's geolocation prompts to the caller's function, and exposes Bridge
 * to the page as window.Android. sendLocation calls the page's location handler. Bridge posts each
 * of the page's calls to the handler, and there it updates PreferenceStore and
 * WebActivityViewModel.
 */
package webview

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Handler
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.web.viewmodel.WebActivityViewModel
import com.dalverix.typerks.models.AuthRegResponse
import com.dalverix.typerks.models.LastLocation
import config.PreferenceStore
import config.appJson
import kotlinx.serialization.SerializationException
import logging.AppLogger

/** Joins the web app's page and the app: geolocation, the JavaScript bridge and the pushed location. */
object WebViewLocationLoader {
    @SuppressLint("SetJavaScriptEnabled")
    fun setup(
        webView: WebView,
        viewModel: WebActivityViewModel,
        sharedPreferences: SharedPreferences,
        onGeolocationPrompt: (String, GeolocationPermissions.Callback?) -> Unit,
        handler: Handler,
    ) {
        webView.settings.javaScriptEnabled = true
        webView.settings.setGeolocationEnabled(true)
        // The callback is passed on untouched, and the caller answers it once it has decided.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback?) {
                onGeolocationPrompt(origin, callback)
            }
        }
        webView.addJavascriptInterface(Bridge(viewModel, sharedPreferences, handler), "Android")
    }

    fun sendLocation(webView: WebView, location: LastLocation?) {
        location ?: return
        // The && guard skips the call when the page has no onAppLocation; 36.1627, -86.7816 gives
        // window.onAppLocation(36.1627, -86.7816).
        webView.evaluateJavascript(
            "window.onAppLocation && window.onAppLocation(${location.latitude}, ${location.longitude})",
            null,
        )
    }

    /** The page's calls come off the main thread: each is posted to the handler. */
    class Bridge(
        private val viewModel: WebActivityViewModel,
        private val sharedPreferences: SharedPreferences,
        private val handler: Handler,
    ) {
        @JavascriptInterface
        fun signIn(authRegResponseJson: String) {
            handler.post {
                // Decoding inside the post keeps the parsing on the handler's thread; bad JSON or
                // missing fields are only logged, and the guest flag stays as it was.
                val response = try {
                    appJson.decodeFromString<AuthRegResponse>(authRegResponseJson)
                } catch (e: SerializationException) {
                    AppLogger.error("Malformed sign-in from the page: ${e.message}")
                    return@post
                }
                // Guest mode ends before the registration is sent.
                PreferenceStore.setGuest(sharedPreferences, false)
                viewModel.sendRegistrationInfoToServer(response)
            }
        }

        @JavascriptInterface
        fun signOut() {
            handler.post {
                // The stored cvt is removed before the view model signs out.
                PreferenceStore.setAuthToken(sharedPreferences, null)
                viewModel.signOut()
            }
        }

        @JavascriptInterface
        fun hideBanner() {
            handler.post { viewModel.hideBanner() }
        }
    }
}

package com.dalverix.typerks.activities

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.models.TutorialPage
import com.dalverix.typerks.tutorial.TutorialActivity
import com.dalverix.typerks.web.activity.WebActivity
import config.PreferenceStore
import config.UrlBuilder
import config.appJson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import logging.AppLogger
import java.io.IOException

class MainActivity: BaseActivity() {
    /*
     Set to true once the minimum splash screen delay has elapsed.
     */
    var splashDelayElapsed = false

    private fun createOffersNotificationChannel() {
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val offersChannel = NotificationChannel(
                getString(R.string.notifications_offers_channel_id),
                getString(R.string.notifications_offers_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
            offersChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(offersChannel)
        }
    }

    /*
     Load the tutorial pages from the local json file.
     */
    private fun getTutorialPagesAsync(coroutineScope: CoroutineScope): Deferred<List<TutorialPage>> {
        return coroutineScope.async(Dispatchers.IO) {
            val jsonString = try {
                assets.open("tutorial_pages.json").bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                AppLogger.error("Unable to open tutorial pages json")
                // The exception is rethrown after reporting so the awaiting caller fails instead
                // of getting an empty list.
                throw e
            }

            try {
                appJson.decodeFromString(ListSerializer(TutorialPage.serializer()), jsonString)
            } catch (e: SerializationException) {
                AppLogger.error("Unable to decode tutorial pages json")
                throw e
            }
        }
    }

    /*
     Migrate legacy app settings to the current shared preferences if needed.
     */
    private fun migrateLegacyPreferences(prefs: SharedPreferences) {
        // The migration runs once. The migrated flag is set even when the old store has no values
        // to copy.
        if (PreferenceStore.isMigrated(prefs)) {
            return
        }

        val oldPrefs = getSharedPreferences("application_settings", Context.MODE_PRIVATE)

        // Values already in the current store are never overwritten by legacy ones.
        if (PreferenceStore.getCvt(prefs).isNullOrEmpty() ) {
            oldPrefs.getString("token", null)?.let {
                PreferenceStore.setToken(prefs, it)
                // A token copied from the legacy store does not need a refresh.
                PreferenceStore.setNeedsTokenRefresh(prefs, false)
            }
        }
        if (PreferenceStore.getProgramKey(prefs).isNullOrEmpty()) {
            oldPrefs.getString("program_key", null)?.let { PreferenceStore.setProgramKey(prefs, it) }
        }

        PreferenceStore.setMigrated(prefs, true)
    }

    /*
     Setup the app routing based on the tutorial pages, cvt, and guest user status:
        - Load the tutorial pages
        - If the user is not a guest, open WebActivity with the target url (when there is a cvt)
          or with the sign in / create account url
        - Otherwise open the tutorial
     */
    private fun setupAppRouting(prefs: SharedPreferences) {
        lifecycleScope.launchWhenCreated {
            val result = runCatching {

                // The tutorial load starts on the IO dispatcher before the branch, so the file
                // read overlaps the preference reads. Only the guest path awaits it. In
                // lifecycleScope, its failure reaches only the await.
                val tutorialPagesDeferred = getTutorialPagesAsync(lifecycleScope)

                val cvt = PreferenceStore.getCvt(prefs)
                val programKey = PreferenceStore.getProgramKey(prefs)
                // This is null when there is no program key, so the URLs are built without that
                // parameter.
                val programKeyParamMap = programKey?.let { mapOf("program_key" to it) }

                if (!PreferenceStore.isGuest(prefs)) {
                    val url = if (cvt != null) {
                        // The target URL gets cvt, then program_key when present, then target_url
                        // when the intent carries a call to action link.
                        val targetUrlParamMap = mutableMapOf("cvt" to cvt)
                        if (programKeyParamMap != null) {
                            targetUrlParamMap.putAll(programKeyParamMap)
                        }
                        // If a call to action link was passed in the intent, pass it along as target_url.
                        intent.getStringExtra("call_to_action_link")?.let {
                            targetUrlParamMap["target_url"] = it
                        }
                        UrlBuilder.instance.buildTargetUrl(targetUrlParamMap)
                    } else if (PreferenceStore.isGuest(prefs)) {
                        UrlBuilder.instance.buildCreateAccountUrl(programKeyParamMap)
                    } else {
                        UrlBuilder.instance.buildSignInUrl(programKeyParamMap)
                    }
                    openWebPage(url)
                } else {
                    // The await rethrows the IOException or SerializationException from loading.
                    // runCatching then turns it into the load error dialog.
                    val tutorialPages = tutorialPagesDeferred.await()
                    val signInUrl = UrlBuilder.instance.buildSignInUrl(programKeyParamMap)
                    val createAccountUrl = UrlBuilder.instance.buildCreateAccountUrl(programKeyParamMap)
                    openTutorial(tutorialPages, signInUrl, createAccountUrl)
                    PreferenceStore.setNeedsTokenRefresh(prefs, false)
                }
                
                // This runs only after the next activity has started, so this screen leaves the
                // back stack. On failure it stays open to host the error dialog.
                finish()
            }

            if (result.isFailure) {
                withContext(Dispatchers.Main) {
                    showLoadError()
                }
            }
        }
    }

    private fun setupAppRoutingAfterDelay(prefs: SharedPreferences) {
        lifecycleScope.launchWhenCreated {
            // The splash screen stays up for at least 2000 ms, even when routing would be ready
            // sooner.
            delay(2000) // Minimum splash screen delay.
            // This must be set before routing starts, so the pre-draw listener lets the first
            // frame through.
            splashDelayElapsed = true
            setupAppRouting(prefs)
        }
    }

    private fun showLoadError() {
        val builder = AlertDialog.Builder(this)

        builder.setMessage("Failed to load the app data.")
        builder.setTitle("Error")
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun openTutorial(tutorialPages: List<TutorialPage>, signInUrl: String, createAccountUrl: String) {
        val intent = Intent(this, TutorialActivity::class.java)
        intent.putExtra("pages", tutorialPages.toTypedArray())
        intent.putExtra("signInUrl", signInUrl)
        intent.putExtra("createAccountUrl", createAccountUrl)
        startActivity(intent)
    }

    private fun openWebPage(url: String) {
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Create offers notification channel.
        createOffersNotificationChannel()

        val prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

        // Run legacy settings migration check.
        // Old app settings stored in "application_settings" are copied into "shared_prefs"
        migrateLegacyPreferences(prefs)

        // Keep the splash screen on-screen until the minimum splash screen delay has elapsed.
        val content: View = findViewById(android.R.id.content)
        // Returning false from onPreDraw cancels the frame, so the splash screen stays up until
        // splashDelayElapsed is true. The listener then removes itself so later frames skip this
        // check.
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return if (splashDelayElapsed) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            }
        )

        setupAppRoutingAfterDelay(prefs)
    }
}

package com.dalverix.typerks

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalverix.typerks.activities.MainActivity
import data.OffersRepository
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.reflect.KClass

val app: Application get() = RuntimeEnvironment.getApplication()
val prefs get() = app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** The device moves there: LocationManager reports it to whoever listens. */
fun moveTo(latitude: Double, longitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
    Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    },
)

/** Runs the main looper until the value is there (background work posts to it), or fails. */
fun <T> awaitValue(what: String, value: () -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting for $what")
}

/** Starts the app from its launcher intent and returns the screen it opens after the splash. */
fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Intent {
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return awaitValue("the next screen") { shadowOf(main).nextStartedActivity }
}

fun awaitTrue(what: String, condition: () -> Boolean) = awaitValue(what) { condition().takeIf { it } }

fun workInfos(worker: KClass<*>): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag(worker.java.name).get()

/** What the host does before the app runs: WorkManager started, as androidx.startup would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startHost() {
        // a process has one Application: the view model factory keeps the first test's
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // the repository is one per process: a new test starts it empty
        runBlocking { OffersRepository(app).clear() }
    }
}

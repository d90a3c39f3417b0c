package com.dalverix.typerks

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalverix.typerks.location.LocationUpdateBroadcastReceiver
import com.dalverix.typerks.models.LastLocation
import com.dalverix.typerks.workers.AddGeofencesWorker
import com.dalverix.typerks.workers.RequestOffersWorker
import com.dalverix.typerks.workers.SendMessageRequestToServerWorker
import data.OffersRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer

class OffersTest : AppTest() {
    private val server = StubServer()
    private val repository get() = OffersRepository(app)

    @Before
    fun startServer() {
        server.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** A signed-in member's first location update is at the coffee offer's centre. */
    private fun firstUpdate() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        prefs.edit().putString("member_id", "m1").apply()
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.1627; longitude = -86.7816 }
        LocationUpdateBroadcastReceiver().onReceive(app, Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location))
        awaitTrue("the geofences") { workInfos(AddGeofencesWorker::class).singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun offersNearTheLocationAreSaved() {
        WorkManager.getInstance(app).enqueue(RequestOffersWorker.buildRequest(LastLocation(36.17, -86.77)))
        assertEquals(listOf(101L, 102L), awaitValue("the offers") { runBlocking { repository.offersFlow().first() } }.map { it.id })
    }

    @Test
    fun enteringAnOfferZoneRequestsItsMessage() {
        firstUpdate()
        moveTo(36.1627, -86.7816)
        assertEquals("m1" to listOf(101L), awaitValue("the message request") { server.messages.firstOrNull() })
    }

    @Test
    fun leavingTheRefreshZoneFetchesAgain() {
        firstUpdate()
        moveTo(36.1627, -86.7816)
        moveTo(36.25, -86.7816)
        awaitTrue("a second fetch") { workInfos(RequestOffersWorker::class).count { it.state == WorkInfo.State.SUCCEEDED } == 2 }
    }

    @Test
    fun enteringAZoneWithoutItsOfferSendsNothing() {
        firstUpdate()
        runBlocking { repository.saveOffers(emptyList()) }
        moveTo(36.1627, -86.7816)
        awaitTrue("the enter event") { ShadowLog.getLogs().any { it.msg == "Offers list for triggering geofences is empty" } }
        assertTrue(workInfos(SendMessageRequestToServerWorker::class).isEmpty())
    }

    @Test
    fun geofenceErrorOnlyLogs() {
        firstUpdate()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        awaitTrue("the error") { ShadowLog.getLogs().any { it.msg == "GEOFENCE_NOT_AVAILABLE" } }
    }

    @Test
    fun unreachableServerMakesTheFetchRetry() {
        server.stop()
        val input = RequestOffersWorker.buildRequest(LastLocation(36.17, -86.77)).workSpec.input
        val worker = TestListenableWorkerBuilder<RequestOffersWorker>(app).setInputData(input).build()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        server.start()
    }
}

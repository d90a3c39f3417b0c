/*
 * Stand-in for the app's own server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, compiled with the tests only, with its offers in offers.json beside this file.
 *   GET  /offers?latitude=..&longitude=..  the offers within NEAR_METERS of the location
 *   POST /devices/{member}                 stores the member's device info
 *   POST /messages/{member}                a message request for a location: answers with the
 *                                          offers whose zone holds it (no push is sent)
 */
package stubs.server

import com.dalverix.typerks.models.AndroidDeviceInfo
import com.dalverix.typerks.models.LastLocation
import com.dalverix.typerks.models.offers.OfferMessage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import config.appJson
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StubServer(private val port: Int = 8765) {
    val devices = ConcurrentHashMap<String, AndroidDeviceInfo>()

    /** Each message request: the member and the ids of the offers whose message goes out. */
    val messages = CopyOnWriteArrayList<Pair<String, List<Long>>>()

    private val offers = appJson.decodeFromString<List<OfferMessage>>(File("stubs/server/offers.json").readText())
    private lateinit var server: HttpServer

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        val post = exchange.requestMethod == "POST"
        val (status, json) = runCatching {
            when {
                path == listOf("offers") && !post -> {
                    val query = exchange.requestURI.query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                    val latitude = query.getValue("latitude").toDouble()
                    val longitude = query.getValue("longitude").toDouble()
                    200 to appJson.encodeToString(offers.filter { distance(latitude, longitude, it) <= NEAR_METERS })
                }
                path.size == 2 && path[0] == "devices" && post -> {
                    devices[path[1]] = appJson.decodeFromString(body)
                    200 to "{}"
                }
                path.size == 2 && path[0] == "messages" && post -> {
                    val location = appJson.decodeFromString<LastLocation>(body)
                    val held = offers.filter { distance(location.latitude, location.longitude, it) <= it.radius }
                    messages += path[1] to held.map { it.id }
                    200 to appJson.encodeToString(held)
                }
                else -> 404 to "{}"
            }
        }.getOrElse { 400 to "{}" }
        val bytes = json.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Metres between a location and an offer's centre, on a sphere. */
    private fun distance(latitude: Double, longitude: Double, offer: OfferMessage): Double {
        val dLat = Math.toRadians(offer.latitude - latitude)
        val dLon = Math.toRadians(offer.longitude - longitude)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(latitude)) * cos(Math.toRadians(offer.latitude)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
    }

    private companion object {
        const val NEAR_METERS = 20_000.0
        const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}

package com.example.aquanext_swimtimer

import android.os.Looper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until [condition] holds, giving OkHttp's threads time to deliver. */
fun waitUntil(condition: () -> Boolean) {
    repeat(250) {
        idleMain()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in time")
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Points the app's HTTP API setting at [server]. */
fun useApi(server: MockWebServer) = System.setProperty("poolclock.api", server.url("/app_api").toString())

/**
 * A loopback race WebSocket server that the app's poolclock.ws setting points at: it answers
 * get_heat_data with [status], and sync_ping once [aheadUs] is set, records every other message,
 * answers and counts the closes it receives and pushes what a test sends.
 */
class RaceServer {
    val server = MockWebServer()
    @Volatile var status = JSONObject()
    val received = CopyOnWriteArrayList<JSONObject>()
    /** How far the server's clock runs ahead of the app's, in µs; null leaves pings unanswered. */
    @Volatile var aheadUs: Long? = null
    @Volatile var closes = 0
    @Volatile private var socket: WebSocket? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        socket = webSocket
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        val msg = JSONObject(text)
                        val ahead = aheadUs
                        if (msg.optString("action") == "get_heat_data") webSocket.send(status.toString())
                        else if (msg.optString("action") == "sync_ping" && ahead != null) {
                            val now = System.nanoTime() / 1000 + ahead
                            webSocket.send(JSONObject(mapOf("event" to "SYNC_PONG", "t1" to msg.getLong("t1"),
                                "t2" to now, "t3" to now)).toString())
                        } else received.add(msg)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        closes++
                        webSocket.close(1000, null)
                    }
                })
        }
        server.start()
        System.setProperty("poolclock.ws", "ws://${server.hostName}:${server.port}")
    }

    fun heatStatus(state: String, vararg fields: Pair<String, Any>) {
        status = JSONObject(mapOf("event" to "HEAT_STATUS", "state" to state, "event_number" to 3,
            "heat_no" to 2, "event_name" to "Girls 50m Fly") + fields)
    }

    fun actions(name: String) = received.filter { it.optString("action") == name }

    /** Closes the latest socket cleanly, as a server going away does. */
    fun hangUp() = socket!!.close(1000, "bye")

    fun push(vararg fields: Pair<String, Any>) {
        waitUntil { socket != null }
        socket!!.send(JSONObject(fields.toMap()).toString())
    }
}

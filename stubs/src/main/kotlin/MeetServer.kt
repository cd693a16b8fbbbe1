// Stand-in for the meet's HTTP API and race WebSocket server, which can't be had here. It serves
// both on one loopback port from meet.json, so that the app can be run against it. Not part of the
// app; login is a plain stand-in for the real sign-in service.
package stubs

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.UUID

/** The meet's data and the live heat's race state. Server times are on this JVM's monotonic clock. */
class Meet(data: JSONObject) {
    private val accounts = data.getJSONArray("accounts")
    private val events = data.getJSONArray("events").objects()
    private val liveEvent = events.first()
    private val liveHeat = liveEvent.getJSONArray("heats").objects().first()
    private val liveLanes = liveHeat.getJSONArray("lanes").objects()

    /** "event/heat/lane" to PRESENT or ABSENT. */
    private val attendance = mutableMapOf<String, String>()

    private var state = "READY"
    private var startTimeMs = 0L
    private val laneTimes = mutableMapOf<Int, Long>()

    /** Open race sockets: null for the starter, else the lane number. */
    private val sockets = mutableMapOf<WebSocket, Int?>()

    @Synchronized
    fun login(loginId: String?, password: String?): JSONObject {
        val known = accounts.objects().any {
            it.getString("login_id") == loginId && it.getString("password") == password
        }
        return if (known) JSONObject().put("success", true).put("token", UUID.randomUUID().toString())
        else JSONObject().put("success", false)
    }

    @Synchronized
    fun heatList(eventNumber: Int?): JSONObject {
        val event = if (eventNumber == null) liveEvent
        else event(eventNumber) ?: return JSONObject().put("success", false)
        val heats = JSONObject()
        for (heat in event.getJSONArray("heats").objects()) {
            val heatNo = heat.getInt("heat_no")
            heats.put(heatNo.toString(), JSONArray(heat.getJSONArray("lanes").objects().map {
                JSONObject().put("lane_no", it.getInt("lane_no"))
                    .put("swimmer_name", it.getString("swimmer_name"))
                    .put("club", it.getString("club"))
                    .put("attendance", attendance[key(event.getInt("event_number"), heatNo, it.getInt("lane_no"))] ?: "")
            }))
        }
        return JSONObject().put("success", true)
            .put("primary_event", liveEvent.getInt("event_number"))
            .put("current_event", event.getInt("event_number"))
            .put("events", JSONArray(events.map { JSONObject().put("event_number", it.getInt("event_number")) }))
            .put("heats", heats)
    }

    /** False for an unknown lane or status. */
    @Synchronized
    fun saveAttendance(eventNumber: Int?, heatNo: Int?, laneNo: Int?, status: String?): Boolean {
        if (status != "PRESENT" && status != "ABSENT") return false
        val event = event(eventNumber) ?: return false
        val heat = event.getJSONArray("heats").objects().find { it.getInt("heat_no") == heatNo } ?: return false
        if (heat.getJSONArray("lanes").objects().none { it.getInt("lane_no") == laneNo }) return false
        attendance[key(eventNumber!!, heatNo!!, laneNo!!)] = status
        return true
    }

    fun socket(lane: Int?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Meet) {
            sockets[webSocket] = lane
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onRaceMessage(webSocket, lane, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    }

    @Synchronized
    private fun closed(webSocket: WebSocket) {
        sockets.remove(webSocket)
    }

    @Synchronized
    private fun onRaceMessage(webSocket: WebSocket, lane: Int?, text: String) {
        val receivedUs = nowUs()
        val msg = JSONObject(text)
        when (msg.optString("action")) {
            "get_heat_data" -> webSocket.send(heatStatus(lane).toString())
            "sync_ping" -> webSocket.send(
                JSONObject().put("event", "SYNC_PONG").put("t1", msg.getLong("t1"))
                    .put("t2", receivedUs).put("t3", nowUs()).toString()
            )
            "START_HEAT" -> if (lane == null && state == "READY") {
                state = "RUNNING"
                startTimeMs = msg.getLong("client_start_us") / 1000
                val running = JSONObject().put("event", "HEAT_RUNNING").put("start_time_ms", startTimeMs).toString()
                sockets.keys.forEach { it.send(running) }
            }
            "FINISH" -> if (lane != null && state == "RUNNING" && lane !in laneTimes) {
                val timeMs = receivedUs / 1000 - startTimeMs
                laneTimes[lane] = timeMs
                webSocket.send(JSONObject().put("event", "TIME_ACCEPTED").put("time_ms", timeMs).toString())
                if (racingLanes().all { it in laneTimes }) state = "DONE"
            }
        }
    }

    private fun heatStatus(lane: Int?): JSONObject {
        val status = JSONObject().put("event", "HEAT_STATUS")
            // The starter's screen reads DONE, the lanes' FINISHED.
            .put("state", if (state == "DONE" && lane != null) "FINISHED" else state)
            .put("event_number", liveEvent.getInt("event_number"))
            .put("heat_no", liveHeat.getInt("heat_no"))
            .put("event_name", liveEvent.getString("event_name"))
            .put("start_time_ms", startTimeMs)
        if (lane == null) return status
        val swimmer = liveLanes.find { it.getInt("lane_no") == lane }
        return status.put("swimmer_name", swimmer?.getString("swimmer_name") ?: "")
            .put("club", swimmer?.getString("club") ?: "")
            .put("seed_time", swimmer?.getString("seed_time") ?: "")
            .put("lane_saved", lane in laneTimes)
            .put("lane_time_ms", laneTimes[lane] ?: 0L)
    }

    /** Lanes of the live heat with a swimmer who is not marked ABSENT. */
    private fun racingLanes() = liveLanes.map { it.getInt("lane_no") }.filter {
        attendance[key(liveEvent.getInt("event_number"), liveHeat.getInt("heat_no"), it)] != "ABSENT"
    }

    private fun event(number: Int?) = events.find { it.getInt("event_number") == number }

    private fun key(event: Int, heat: Int, lane: Int) = "$event/$heat/$lane"

    private fun nowUs() = System.nanoTime() / 1000
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

class MeetDispatcher(private val meet: Meet) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // A form body reads like a query string.
        val form = ("http://form/?" + request.body.readUtf8()).toHttpUrl()
        fun field(name: String) = form.queryParameter(name)
        return when (url.encodedPath) {
            "/app_api/app_login.php" -> json(meet.login(field("login_id"), field("password")))
            "/app_api/heatlist_live_app.php" ->
                json(meet.heatList(url.queryParameter("event")?.let { it.toIntOrNull() ?: -1 }))
            "/app_api/save_attendance.php" ->
                if (meet.saveAttendance(field("event_number")?.toIntOrNull(), field("heat_no")?.toIntOrNull(),
                        field("lane_no")?.toIntOrNull(), field("status"))) json(JSONObject().put("success", true))
                else MockResponse().setResponseCode(400).setBody("""{"success":false}""")
            "/ws/starter" -> MockResponse().withWebSocketUpgrade(meet.socket(null))
            "/ws/lane" -> MockResponse().withWebSocketUpgrade(meet.socket(url.queryParameter("lane")?.toIntOrNull() ?: 0))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8081
    val meet = Meet(JSONObject(Meet::class.java.getResource("/meet.json")!!.readText()))
    val server = MockWebServer()
    server.dispatcher = MeetDispatcher(meet)
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("poolclock.api=http://127.0.0.1:$port/app_api")
    println("poolclock.ws=ws://127.0.0.1:$port")
    Thread.currentThread().join()
}

/*
 * Runs one lane's stopwatch screen: it reads the lane number from the launching intent, opens a
 * WebSocket for that lane, and every second both asks for heat data and sends a clock-sync ping.
 * Server messages are handed to the main thread, where they move the LaneState machine and start
 * or stop a 10 ms display loop. The loop converts the local monotonic clock to server time using
 * the offset learned from sync pongs. A volume-key press sends FINISH, and the server's
 * TIME_ACCEPTED or a saved lane time fixes the shown result. Views must be bound before the socket
 * connects, because handlers write to them.
 */
package com.example.aquanext_swimtimer

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.EOFException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LaneTimekeeperActivity : AppCompatActivity() {

    /**
     * Screen states. They are shown as the status text and chosen either from server messages or,
     * for SAVING, from a local finish press.
     */
    enum class LaneState {
        IDLE,
        READY,
        RUNNING,
        SAVING,
        SAVED,
        FINISH,
        ERROR
    }

    private lateinit var ws: WebSocket
    private lateinit var txtEvent: TextView
    private lateinit var txtEventName: TextView
    private lateinit var txtLane: TextView
    private lateinit var txtSwimmer: TextView
    private lateinit var txtClub: TextView
    private lateinit var txtSeed: TextView
    private lateinit var txtTime: TextView
    private lateinit var txtRaceStatus: TextView
    private lateinit var txtSubmitStatus: TextView
    private lateinit var btnReload: Button

    /**
     * Start at -1, so the first heat status with real numbers counts as a new event or heat and
     * resets the display.
     */
    private var lastEventNo = -1
    private var lastHeatNo = -1
    private var laneNo = 0
    private var wsConnected = false

    // ---------- CLOCK SYNC ----------
    private var clockOffsetUs = 0L
    /**
     * Starts at the maximum, so the first pong is always accepted.
     */
    private var bestRttUs = Long.MAX_VALUE

    // ---------- STATE ----------
    private var state = LaneState.IDLE
    /**
     * True once a finish was sent or a saved time is known. While it is set, applyState refuses
     * RUNNING, so status polls cannot restart the clock.
     */
    private var finishSent = false

    // ---------- TIMER ----------
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Server start time in milliseconds. The clock and the finish check subtract it from the
     * estimated server time.
     */
    private var serverStartEpochMs = 0L
    /**
     * Value last shown by the clock loop. Zero means the next tick takes the raw time without
     * smoothing.
     */
    private var displayMs = 0L
    /**
     * Guards startClock against queuing a second tick loop.
     */
    private var clockRunning = false
    private var clockRunnable: Runnable? = null

    // =====================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lane_stopwatch)
        // Keeps the display on for the whole race, since the timekeeper may not touch the screen
        // for minutes.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing or non-positive lane closes the screen before any view binding or connection.
        laneNo = intent.getIntExtra("lane_no", 0)
        if (laneNo <= 0) {
            finish()
            return
        }

        bindViews()
        connectWebSocket()
        startPolling()
        startSyncLoop()
    }

    override fun onDestroy() {
        // Cancels the polling, sync, clock, beep-release and pending reconnect callbacks, all of
        // which run on this handler.
        uiHandler.removeCallbacksAndMessages(null)
        // Code 1000 is a normal WebSocket closure. The check covers the early finish() path in
        // onCreate, where no socket was ever made.
        if (::ws.isInitialized) ws.close(1000, "closed")
        super.onDestroy()
    }

    // =====================================================
    private fun bindViews() {
        txtEvent = findViewById(R.id.txtEvent)
        txtEventName = findViewById(R.id.txtEventName)
        txtLane = findViewById(R.id.txtLane)
        txtSwimmer = findViewById(R.id.txtSwimmer)
        txtClub = findViewById(R.id.txtClub)
        txtSeed = findViewById(R.id.txtSeed)
        txtTime = findViewById(R.id.txtTime)
        txtRaceStatus = findViewById(R.id.txtRaceStatus)
        txtSubmitStatus = findViewById(R.id.txtSubmitStatus)
        btnReload = findViewById(R.id.btnLoadData)

        txtLane.text = "Lane $laneNo"
        txtTime.text = "00:00.000"
        txtSubmitStatus.visibility = View.GONE

        // Sends the same request as the one-second poll, so the reply updates the screen sooner.
        btnReload.setOnClickListener {
            if (wsConnected) {
                ws.send("""{"action":"get_heat_data"}""")
            }
        }
    }

    // =====================================================
    // WEBSOCKET
    // =====================================================
    private fun connectWebSocket() {
        // A read timeout of 0 turns read timeouts off, so a quiet socket between races is not
        // dropped.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        // The base address can be overridden with the poolclock.ws system property. The lane
        // number goes in the query.
        ws = client.newWebSocket(
            Request.Builder().url(System.getProperty("poolclock.ws", "ws://203.0.113.10:8081") + "/ws/lane?lane=$laneNo").build(),
            object : WebSocketListener() {

                override fun onOpen(ws: WebSocket, r: Response) {
                    // This runs on OkHttp's thread. The flag gates every send from the main
                    // thread.
                    wsConnected = true
                    ws.send("""{"action":"get_heat_data"}""")
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    // Parsing and all view changes happen on the main thread, alongside the timer
                    // and state fields.
                    runOnUiThread { handleMessage(text) }
                }

                override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                    wsConnected = false
                    runOnUiThread { txtRaceStatus.text = "CONNECTION LOST" }
                    // Retries every 2 s for as long as connections fail and the screen is open,
                    // with a fresh client each time.
                    uiHandler.postDelayed({ if (!isDestroyed) connectWebSocket() }, 2000)
                }

                // A clean close from the server is answered and then handled like a failure.
                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    ws.close(1000, null)
                    onFailure(ws, EOFException(reason), null)
                }
            }
        )
    }

    private fun startPolling() {
        // Re-posts itself every 1000 ms for the life of the screen and only sends while connected.
        // Only onDestroy stops it.
        uiHandler.post(object : Runnable {
            override fun run() {
                if (wsConnected) {
                    ws.send("""{"action":"get_heat_data"}""")
                }
                uiHandler.postDelayed(this, 1000)
            }
        })
    }

    // =====================================================
    // CLOCK SYNC
    // =====================================================
    private fun startSyncLoop() {
        // Runs at the same one-second cadence as polling. sendSyncPing skips the send while
        // disconnected.
        uiHandler.post(object : Runnable {
            override fun run() {
                sendSyncPing()
                uiHandler.postDelayed(this, 1000)
            }
        })
    }

    private fun sendSyncPing() {
        if (!wsConnected) return
        // Local send time in microseconds from the monotonic clock. The server echoes it back as
        // t1.
        val t1 = System.nanoTime() / 1000
        ws.send(JSONObject().apply {
            put("action", "sync_ping")
            put("t1", t1)
        }.toString())
    }

    // =====================================================
    // MESSAGE HANDLER
    // =====================================================
    private fun handleMessage(text: String) {
        val msg = JSONObject(text)

        // Events not matched below are ignored.
        when (msg.optString("event")) {

            "HEAT_STATUS" -> applyHeatStatus(msg)

            "SYNC_PONG" -> {
                val t1 = msg.getLong("t1")
                val t2 = msg.getLong("t2")
                val t3 = msg.getLong("t3")
                val t4 = System.nanoTime() / 1000

                // This is a four-timestamp exchange. For example, with t1=1000, t2=5400, t3=5420
                // and t4=1100, the round trip is 100-20=80 µs and the offset is (4400+4320)/2=4360
                // µs.
                val rtt = (t4 - t1) - (t3 - t2)
                val offset = ((t2 - t1) + (t3 - t4)) / 2
                // Only a strictly shorter round trip replaces the offset, since a shorter trip
                // leaves less room for asymmetric delay.
                if (rtt < bestRttUs) {
                    bestRttUs = rtt
                    clockOffsetUs = offset
                }
            }

            "HEAT_RUNNING" -> {
                serverStartEpochMs = msg.getLong("start_time_ms")
                // Cleared before applyState, which would otherwise refuse RUNNING after an earlier
                // finish.
                finishSent = false
                applyState(LaneState.RUNNING)
                startClock()
                vibrateStart()
            }

            "TIME_ACCEPTED" -> {
                // Stops the tick loop so it cannot overwrite the official time shown below.
                stopClock()
                finishSent = true
                applyState(LaneState.SAVED)

                val timeMs = msg.getLong("time_ms")
                txtTime.text = format(timeMs)

                txtSubmitStatus.text = "OFFICIAL TIME: ${format(timeMs)}"
                txtSubmitStatus.visibility = View.VISIBLE

                vibrateSuccess()
                playBeep()
            }
        }
    }

    // =====================================================
    // APPLY HEAT STATUS
    // =====================================================
    private fun applyHeatStatus(msg: JSONObject) {

        // A missing number becomes -1, which still takes part in the new-heat comparison.
        val eventNo = msg.optInt("event_number", -1)
        val heatNo = msg.optInt("heat_no", -1)

        val eventName = msg.optString("event_name", "")
        val swimmer = msg.optString("swimmer_name", "")
        val club = msg.optString("club", "")
        val seed = msg.optString("seed_time", "")
        val serverState = msg.optString("state", "IDLE")
        val startTime = msg.optLong("start_time_ms", 0L)
        val laneSaved = msg.optBoolean("lane_saved", false)
        val laneTimeMs = msg.optLong("lane_time_ms", 0L)

        txtEvent.text = "Event $eventNo | Heat $heatNo"
        txtEventName.text = eventName
        // Without a swimmer, an IDLE server shows dashes and any other server state shows the
        // explicit empty-lane text.
        if (swimmer.isEmpty()) {
            if (serverState == "IDLE") {
                // Lane truly empty
                txtSwimmer.text = "-"
                txtClub.text = "-"
                txtSeed.text = "-"
            } else {
                // Lane has no swimmer
                txtSwimmer.text = "EMPTY LANE / No Swimmer Assigned"
                txtClub.text = "NA"
                txtSeed.text = "NA"
            }

        } else {
            txtSwimmer.text = "Swimmer: $swimmer"
            txtClub.text = "Club: $club"
            txtSeed.text = "Seed: $seed"
        }

        // -------- NEW EVENT / HEAT -> RESET --------
        if (eventNo != lastEventNo || heatNo != lastHeatNo) {
            stopClock()
            clockRunning = false
            serverStartEpochMs = 0L
            finishSent = false
            displayMs = 0L
            txtTime.text = "00:00.000"
            txtSubmitStatus.visibility = View.GONE
            applyState(LaneState.IDLE)
            lastEventNo = eventNo
            lastHeatNo = heatNo
        }

        // A stored server time outranks every state below, so reopening the screen shows the
        // result instead of a running clock.
        if (laneSaved && laneTimeMs > 0) {

            // Stop clock if running (safety)
            stopClock()
            clockRunning = false

            // Prevent start screen on reload
            finishSent = true

            // Display final server time
            txtTime.text = format(laneTimeMs)

            // Force scoreboard state
            applyState(LaneState.SAVED)

            // Show existing saved status
            txtSubmitStatus.text = "TIME SAVED"
            txtSubmitStatus.visibility = View.VISIBLE

            return
        }

        // -------- RUNNING (Reload-safe) --------
        if (serverState == "RUNNING" && startTime > 0) {
            // The start time is refreshed even when a finish was already sent.
            serverStartEpochMs = startTime
            // A RUNNING poll that comes before the server stores a sent finish changes nothing.
            if (finishSent) return
            // A clock already running keeps its smoothing; only a new one starts from the raw time.
            if (state != LaneState.RUNNING) displayMs = 0L
            applyState(LaneState.RUNNING)
            startClock()
            return
        }

        // While the clock runs locally, FINISHED, READY or IDLE statuses cannot stop it. Only a
        // new heat, a saved lane or TIME_ACCEPTED do.
        if (state == LaneState.RUNNING) return
        // -------- FINISHED (server-controlled) --------
        if (serverState == "FINISHED") {
            stopClock()
            // This also covers the SAVING state after a finish press, which becomes FINISH when
            // the server reports the heat finished.
            applyState(LaneState.FINISH)
            return
        }

        // -------- READY --------
        if (serverState == "READY") {
            applyState(LaneState.READY)
            return
        }

        // -------- DEFAULT --------
        applyState(LaneState.IDLE)
    }

    // =====================================================
    // TIMER
    // =====================================================
    private fun startClock() {

        if (clockRunning) return
        clockRunning = true

        clockRunnable = object : Runnable {
            override fun run() {
                // Returning without re-posting ends the loop once any other state is applied.
                if (state != LaneState.RUNNING) return

                // The estimated current server time minus the start gives the elapsed
                // milliseconds.
                val nowMs =
                    (System.nanoTime() / 1_000_000) +
                            (clockOffsetUs / 1_000) -
                            serverStartEpochMs

                // A jump of over 500 ms is taken at once. Smaller gaps where the display is behind
                // are closed in steps. For example, display 1000 with now 1060 is 60 behind, so it
                // shows 1010 on this tick.
                if (displayMs == 0L ||
                    kotlin.math.abs(displayMs - nowMs) > 500
                ) {
                    displayMs = nowMs
                } else if (displayMs < nowMs) {
                    val diff = nowMs - displayMs
                    displayMs += when {
                        diff > 50 -> 10
                        diff > 20 -> 5
                        else -> 1
                    }
                } else {
                    // If the display is ahead of the true time, it is pulled back to it rather
                    // than left running fast.
                    displayMs = nowMs
                }

                // A start time still in the future would give a negative value, which shows as
                // zero.
                txtTime.text = format(displayMs.coerceAtLeast(0))
                uiHandler.postDelayed(this, 10)
            }
        }

        uiHandler.post(clockRunnable!!)
    }

    private fun stopClock() {
        clockRunning = false
        // Removes only the pending tick of the latest runnable. The state check inside the
        // runnable also ends its loop.
        clockRunnable?.let { uiHandler.removeCallbacks(it) }
    }

    // =====================================================
    // UI STATE
    // =====================================================
    private fun applyState(newState: LaneState) {
        // A sent or saved finish blocks RUNNING until IDLE or READY clears the flag below.
        if (finishSent && newState == LaneState.RUNNING) return
        // A repeated state is ignored, so polls do not reset text or restart the clock every
        // second.
        if (state == newState) return

        state = newState

        when (state) {
            // Every state other than RUNNING stops the tick loop.
            LaneState.RUNNING -> if (!clockRunning) startClock()
            else -> stopClock()
        }

        when (state) {
            LaneState.IDLE, LaneState.READY -> {
                txtTime.text = "00:00.000"
                // Entering IDLE or READY arms the lane for the next race.
                finishSent = false
            }
            else -> {}
        }

        // Each state gets its own ARGB status color.
        txtRaceStatus.setTextColor(
            when (state) {
                LaneState.RUNNING -> 0xFFF44336.toInt()
                LaneState.IDLE -> 0xFF2196F3.toInt()
                LaneState.READY -> 0xFF4CAF50.toInt()
                LaneState.SAVED -> 0xFFFFC107.toInt()
                LaneState.FINISH -> 0xFF9C27B0.toInt()
                LaneState.ERROR -> 0xFFFF0000.toInt()
                LaneState.SAVING -> 0xFF009688.toInt()
            }
        )
        txtRaceStatus.text = state.name
    }

    // =====================================================
    // FINISH EVENT (BLOCK UNTIL ≥10s)
    // =====================================================
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Outside a running, unfinished race, keys keep their normal behavior, including volume
        // changes.
        if (state != LaneState.RUNNING || finishSent) {
            return super.onKeyDown(keyCode, event)
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        ) {

            // Uses the same server-time estimate as the clock loop, so the rule compares against
            // the time that is displayed.
            val nowMs =
                (System.nanoTime() / 1_000_000) +
                        (clockOffsetUs / 1_000)
            val elapsedMs = nowMs - serverStartEpochMs

            // Presses under 10 s from the server start are rejected. For example, an elapsed time
            // of 8200 ms shows TOO EARLY and sends nothing.
            if (elapsedMs < 10_000) {
                vibrateError()
                playBeep()

                txtSubmitStatus.text = "TOO EARLY (<10s)"
                txtSubmitStatus.visibility = View.VISIBLE

                uiHandler.postDelayed({
                    txtSubmitStatus.visibility = View.GONE
                }, 1000)

                return true
            }

            // The flag is set before sending, so further presses fall through to the normal key
            // handling and only one FINISH goes out.
            finishSent = true
            vibrateConfirm()
            applyState(LaneState.SAVING)

            ws.send("""{"action":"FINISH"}""")
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    // =====================================================
    // HAPTICS
    // =====================================================
    private fun vibrateStart() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The pattern waits 0 ms, vibrates 80 ms, pauses 40 ms and vibrates 80 ms again. A repeat
        // index of -1 plays it once.
        vib.vibrate(longArrayOf(0, 80, 40, 80), -1)
    }

    private fun vibrateSuccess() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vib.vibrate(150)
    }

    private fun vibrateConfirm() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vib.vibrate(60)
    }

    private fun vibrateError() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        val pattern = longArrayOf(0, 60, 60, 60)

        // VibrationEffect exists only from API 26. Older devices use the pattern overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vib.vibrate(
                VibrationEffect.createWaveform(pattern, -1)
            )
        } else {
            vib.vibrate(pattern, -1)
        }
    }

    private fun playBeep() {
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
        // Released once the 150 ms tone is over, so its native resources do not pile up.
        uiHandler.postDelayed({ tone.release() }, 200)
    }

    private fun format(ms: Long): String {
        // For example, 83456 ms gives 1 minute, 23 seconds and 456 ms, so it formats as
        // "01:23.456".
        val m = ms / 60000
        val s = (ms % 60000) / 1000
        val ml = ms % 1000
        return "%02d:%02d.%03d".format(m, s, ml)
    }
}

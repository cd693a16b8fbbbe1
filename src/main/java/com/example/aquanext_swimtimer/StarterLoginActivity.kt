/*
 * Drives a swim starter console: an OkHttp WebSocket feeds heat status, running and sync messages,
 * which are handled on the main thread and update the status texts, buttons and a local race
 * clock. After the socket opens, heat data is polled every 1000 ms and a sync ping goes out every
 * 3000 ms. Each pong recomputes the clock offset used to convert server start times and to stamp
 * the START_HEAT request. The starter must press whistle, then mark, then start while the server
 * reports READY. Start locks the controls until HEAT_RUNNING arrives, a false start is called or a
 * 4000 ms timeout unlocks them.
 */
package com.example.aquanext_swimtimer

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * StarterLoginActivity
 *
 * Responsibilities:
 * - Connect WebSocket to starter endpoint
 * - Run clock sync over the WebSocket
 * - Execute starter sequence (whistle, mark, start)
 * - Send START_HEAT to server
 * - Start local UI clock
 */
class StarterLoginActivity : AppCompatActivity() {

    /**
     * Assigned in connectWebSocket from onCreate; sends elsewhere are guarded by wsConnected,
     * except in onStartClick, which is reached only after a READY status has arrived over this
     * socket.
     */
    private lateinit var ws: WebSocket

    private lateinit var btnLoad: Button
    private lateinit var btnWhistle: Button
    private lateinit var btnMark: Button
    private lateinit var btnStart: Button
    private lateinit var btnFalseStart: Button
    private lateinit var btnReset: Button

    private lateinit var txtRaceStatus: TextView
    private lateinit var txtEvent: TextView
    private lateinit var txtEventName: TextView
    private lateinit var txtTime: TextView

    /**
     * True while the clock ticker runs; startClock checks it so repeated RUNNING statuses don't
     * start a second ticker, and the ticker stops itself once it turns false.
     */
    private var running = false
    /**
     * Reference subtracted from System.nanoTime() in milliseconds on every tick; set from the
     * server start time minus the sync offset.
     */
    private var startEpochMs = 0L

    /**
     * Whistle and mark must be done in that order before start is accepted; resetLocalFlow clears
     * both.
     */
    private var whistleDone = false
    private var markDone = false

    private var wsConnected = false
    private var serverNowMs = 0L
    private var serverState = "IDLE"

    private var networkDelayUs = 0L
    /**
     * Estimated server clock minus local monotonic clock in microseconds, from the latest
     * SYNC_PONG; 0 until the first pong arrives.
     */
    private var clockOffsetUs = 0L
    private var lastSyncTime = 0L

    private val uiHandler = Handler(Looper.getMainLooper())

    // Prevent double clicks / double sends
    private var starterFlowStarted = false
    /**
     * Set when START_HEAT is sent and cleared by HEAT_RUNNING, by a status other than READY or
     * RUNNING, by a false start or by the 4000 ms timeout.
     */
    private var waitingForStartAck = false

    /**
     * Views are bound before the socket is opened because incoming messages update them;
     * resetLocalFlow then leaves only the whistle button enabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starter_login)

        bindViews()
        connectWebSocket()
        resetLocalFlow()
    }

    override fun onDestroy() {
        // Removing all callbacks on both handlers stops the heat poll, the sync loop, the clock
        // ticker and any pending start timeout.
        refreshHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        // The isInitialized check covers a destroy before connectWebSocket assigned the socket;
        // 1000 is the normal-closure code.
        if (::ws.isInitialized) ws.close(1000, "closed")
        super.onDestroy()
    }

    // ---------------- UI & WS ----------------

    private fun bindViews() {
        btnLoad = findViewById(R.id.btnLoadData)
        btnWhistle = findViewById(R.id.btnWhistle)
        btnMark = findViewById(R.id.btnMark)
        btnStart = findViewById(R.id.btnStart)
        btnFalseStart = findViewById(R.id.btnFalseStart)
        btnReset = findViewById(R.id.btnResetHeat)

        txtRaceStatus = findViewById(R.id.txtRaceStatus)
        txtEvent = findViewById(R.id.txtEvent)
        txtEventName = findViewById(R.id.txtEventName)
        txtTime = findViewById(R.id.txtStarterTime)

        btnLoad.setOnClickListener {
            // Manual request for heat data, ignored while the socket is not connected.
            if (wsConnected) ws.send("""{"action":"get_heat_data"}""")
        }

        btnWhistle.setOnClickListener { onWhistle() }
        btnMark.setOnClickListener { onMark() }
        btnStart.setOnClickListener { onStartClick() }
        btnFalseStart.setOnClickListener { onFalseStart() }
        btnReset.setOnClickListener { resetIfSafe() }
    }

    // ---------------- WebSocket ----------------

    private fun connectWebSocket() {
        // A read timeout of 0 disables it, so the long-lived socket isn't dropped while idle; the
        // base URL comes from the poolclock.ws system property with a built-in fallback, plus the
        // starter path.
        ws = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
            .newWebSocket(
                Request.Builder().url(System.getProperty("poolclock.ws", "ws://203.0.113.10:8081") + "/ws/starter").build(),
                object : WebSocketListener() {

                    // Runs on an OkHttp thread: it marks the socket connected, asks for heat data
                    // at once, then starts the 1000 ms poll and the 3000 ms sync loop on the main
                    // thread.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        wsConnected = true
                        webSocket.send("""{"action":"get_heat_data"}""")
                        refreshHandler.post(refreshRunnable)

                        // Start sync loop
                        startSyncLoop()
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Hands each frame to the main thread, so all message state and view
                        // changes happen there.
                        runOnUiThread { handleMessage(text) }
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?
                    ) {
                        // Clearing wsConnected makes the sync ping and the poll skip their sends;
                        // the poll is also unscheduled here.
                        wsConnected = false
                        refreshHandler.removeCallbacksAndMessages(null)
                    }
                }
            )
    }

    private fun startSyncLoop() {
        // Sends one ping right away and reposts itself every 3000 ms; it keeps running while
        // disconnected, where sendSyncPing returns early, and stops only in onDestroy.
        uiHandler.post(object : Runnable {
            override fun run() {
                sendSyncPing()
                uiHandler.postDelayed(this, 3000)
            }
        })
    }

    private fun sendSyncPing() {
        if (!wsConnected) return
        // t1 is local monotonic time in microseconds; SYNC_PONG returns it with the server times
        // t2 and t3.
        val t1 = System.nanoTime() / 1000
        val msg = JSONObject()
        msg.put("action", "sync_ping")
        msg.put("t1", t1)
        ws.send(msg.toString())
    }

    private fun applyHeatStatus(msg: JSONObject) {
        serverState = msg.optString("state", "IDLE")

        // A READY poll that arrives before the server has acted on START_HEAT keeps the wait, so
        // the 4000 ms timeout can still unlock the controls.
        if (serverState != "RUNNING" && serverState != "READY") waitingForStartAck = false

        // A missing start_time_ms reads as 0.
        val startTimeMs = msg.optLong("start_time_ms", 0L)

        // Any state other than the three listed, including a missing one that defaults to IDLE,
        // shows IDLE.
        val statusText = when (serverState) {
            "RUNNING" -> "RACE RUNNING"
            "DONE"    -> "RACE FINISHED"
            "READY"   -> "READY"
            else      -> "IDLE"
        }
        txtRaceStatus.text = statusText

        txtEvent.text =
            "Event ${msg.optInt("event_number")} | Heat ${msg.optInt("heat_no")}"
        txtEventName.text = msg.optString("event_name", "")

        when (serverState) {
            "RUNNING" -> {
                // A start time of 0 means none was sent. Every status converts the start with the
                // latest sync offset, so a start read before the first SYNC_PONG is corrected.
                if (startTimeMs > 0L) {
                    startEpochMs = startTimeMs - (clockOffsetUs / 1000)
                    // startClock returns early if the ticker already runs, but the ticker reads
                    // startEpochMs on each frame, so the newer start still takes effect.
                    startClock()
                }
            }
            "READY" -> {
                // only hard-stop/reset if idle starter flow
                if (!starterFlowStarted && !waitingForStartAck && !running) {
                    // Example: a READY poll after the whistle finds starterFlowStarted true and
                    // leaves the mark button enabled; only with no flow, no pending start and no
                    // clock is the console reset.
                    stopClock()
                    resetLocalFlow()
                }
            }
            else -> stopClock()
        }
    }

    /**
     * Hides the display and resets its text; the ticker sees running false on its next frame and
     * stops reposting.
     */
    private fun stopClock() {
        running = false
        txtTime.text = "00:00.000"
        txtTime.visibility = View.INVISIBLE
    }

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Polls heat data every 1000 ms; it reposts itself even when disconnected, and only onFailure,
     * onPause and onDestroy unschedule it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (wsConnected) ws.send("""{"action":"get_heat_data"}""")
            refreshHandler.postDelayed(this, 1000)
        }
    }

    // ---------------- START WORKFLOW ----------------

    private fun onWhistle() {
        // The whistle is accepted only while the server reports READY; setting starterFlowStarted
        // keeps later READY polls from resetting the flow.
        if (serverState != "READY") return

        playSound(R.raw.long_whistle)
        whistleDone = true
        starterFlowStarted = true
        btnMark.isEnabled = true
    }

    private fun onMark() {
        if (!whistleDone || serverState != "READY") return
        playSound(R.raw.take_your_mark)
        markDone = true
        btnStart.isEnabled = true
    }

    private fun onStartClick() {
        // These guards block a second send while a start awaits its acknowledgement, and any start
        // before the whistle and mark steps under READY.
        if (waitingForStartAck) return
        if (serverState != "READY") return
        if (!markDone) return

        playSound(R.raw.start_buzzer)

        waitingForStartAck = true
        txtRaceStatus.text = "STARTING…"

        lockControls()

        // Local monotonic microseconds shifted by the sync offset estimate the gun time on the
        // server clock; with an offset of 4900 µs and a local reading of 1,000,000 µs the server
        // gets 1,004,900.
        val gunUs = (System.nanoTime() / 1000) + clockOffsetUs
        val msg = JSONObject()
        msg.put("action", "START_HEAT")
        msg.put("client_start_us", gunUs)
        ws.send(msg.toString())

        // Safety timeout: if no server ACK, re-unlock so starter can retry
        uiHandler.postDelayed({
            // By this time HEAT_RUNNING, a false start or a status other than READY or RUNNING may
            // already have cleared the wait, in which case nothing happens.
            if (waitingForStartAck && serverState != "RUNNING") {
                waitingForStartAck = false
                Toast.makeText(this, "No server confirmation yet – retry if needed", Toast.LENGTH_SHORT).show()
                // re-enable retry
                resetLocalFlow()
                txtRaceStatus.text = "READY"
            }
        }, 4000)
    }

    private fun onFalseStart() {
        // A false start cannot be called once the race is running; it cancels a pending START_HEAT.
        if (serverState == "RUNNING") return
        // Clearing the wait here also turns a pending 4000 ms timeout into a no-op.
        waitingForStartAck = false
        playSound(R.raw.false_start)
        // Local cancel + back to READY state in starter UI
        resetLocalFlow()
        txtRaceStatus.text = "READY"
    }

    // ---------------- LOCAL CLOCK ----------------

    private fun startClock() {
        // Guards against a second ticker, since RUNNING statuses arrive on every 1000 ms poll.
        if (running) return
        running = true
        txtTime.visibility = View.VISIBLE

        uiHandler.post(object : Runnable {
            override fun run() {
                if (!running) return
                // Recomputed on every frame from the current startEpochMs and clamped at 0, so a
                // start still ahead of the local reading shows 00:00.000; the ticker reposts every
                // 16 ms.
                val elapsed =
                    (System.nanoTime() / 1_000_000) - startEpochMs
                txtTime.text = format(elapsed.coerceAtLeast(0))
                uiHandler.postDelayed(this, 16)
            }
        })
    }

    // ---------------- MESSAGE HANDLING ----------------

    private fun handleMessage(text: String) {
        // JSONObject throws on text that isn't a JSON object; events other than the four handled
        // are ignored.
        val msg = JSONObject(text)

        when (msg.optString("event")) {

            "HEAT_STATUS" -> applyHeatStatus(msg)

            "HEAT_RUNNING" -> {
                // Setting RUNNING before the next poll blocks reset and false start at once and
                // turns the pending start timeout into a no-op.
                serverState = "RUNNING"
                starterFlowStarted = false

                // getLong throws JSONException if the event carries no start_time_ms.
                val serverStartTs = msg.getLong("start_time_ms")

                // Convert server start time to the local clock using the sync offset
                startEpochMs = serverStartTs - (clockOffsetUs / 1000)

                waitingForStartAck = false
                vibrateConfirm()
                startClock()
            }

            "SYNC_PONG" -> {
                val t1 = msg.getLong("t1")
                val t2 = msg.getLong("t2")
                val t3 = msg.getLong("t3")
                val t4 = System.nanoTime() / 1000

                // Worked example: t1=1000, t2=6000, t3=6100, t4=1300 give rtt=300-100=200 µs, a
                // delay of 100 µs and an offset of (5000+4800)/2=4900 µs, with the server clock
                // ahead by that much.
                val rtt = (t4 - t1) - (t3 - t2)
                networkDelayUs = rtt / 2
                clockOffsetUs = ((t2 - t1) + (t3 - t4)) / 2
                lastSyncTime = System.currentTimeMillis()
            }

            "TIME_SYNC" -> {
                serverNowMs = msg.getLong("server_now_ms")
            }
        }
    }

    /**
     * Leaves only the whistle enabled; false start stays disabled until lockControls enables it
     * after a start is sent.
     */
    private fun resetLocalFlow() {
        whistleDone = false
        markDone = false
        starterFlowStarted = false

        btnWhistle.isEnabled = true
        btnMark.isEnabled = false
        btnStart.isEnabled = false
        btnFalseStart.isEnabled = false
    }

    private fun resetIfSafe() {
        // Refused while the race runs; otherwise the clock is hidden and the local flow starts
        // over.
        if (serverState == "RUNNING") {
            Toast.makeText(this, "Cannot reset while race is RUNNING", Toast.LENGTH_SHORT).show()
            return
        }
        stopClock()
        resetLocalFlow()
    }

    private fun lockControls() {
        btnWhistle.isEnabled = false
        btnMark.isEnabled = false
        btnStart.isEnabled = false
        btnFalseStart.isEnabled = true
    }

    private fun playSound(resId: Int) {
        // Creates a new player for each sound and releases it when playback completes, so sounds
        // played in quick succession can overlap.
        MediaPlayer.create(this, resId).apply {
            start()
            setOnCompletionListener { release() }
        }
    }

    private fun vibrateConfirm() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (!vib.hasVibrator()) return

        // VibrationEffect exists from API 26; older devices use the deprecated duration overload
        // for the same 80 ms pulse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vib.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION") vib.vibrate(80)
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling pauses while the activity is paused; the sync loop on uiHandler keeps running.
        refreshHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // The poll resumes only if the socket is already open; otherwise onOpen starts it.
        if (wsConnected) refreshHandler.post(refreshRunnable)
    }

    /**
     * Minutes, seconds and milliseconds: for example, 75123 ms gives 1, 15 and 123, shown as
     * 01:15.123.
     */
    private fun format(ms: Long): String =
        String.format("%02d:%02d.%03d", ms / 60000, (ms % 60000) / 1000, ms % 1000)
}

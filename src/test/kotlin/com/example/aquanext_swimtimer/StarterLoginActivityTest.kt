/*
 * Robolectric tests of the starter's screen against RaceServer. Each test begins from a READY
 * heat, event 3 heat 2, with the four sounds registered for ShadowMediaPlayer. Whistle, mark and
 * start must be pressed in that order to send START_HEAT, whose client_start_us is in µs on the
 * same System.nanoTime clock the server uses. Tests set server replies and advance the main looper
 * so the screen's status polls run.
 */
package com.example.aquanext_swimtimer

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class StarterLoginActivityTest {

    private val race = RaceServer()
    private lateinit var starter: StarterLoginActivity

    @Before
    fun openReadyHeat() {
        val pkg = RuntimeEnvironment.getApplication().packageName
        // ShadowMediaPlayer only plays data sources it has been told about; each sound gets a 400
        // ms length and no preparation delay.
        for (sound in listOf(R.raw.long_whistle, R.raw.take_your_mark, R.raw.start_buzzer, R.raw.false_start)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://$pkg/$sound"),
                ShadowMediaPlayer.MediaInfo(400, 0))
        }
        race.heatStatus("READY")
        starter = Robolectric.buildActivity(StarterLoginActivity::class.java).setup().get()
        waitUntil { text(R.id.txtRaceStatus) == "READY" }
    }

    @After
    fun stop() = race.server.shutdown()

    private fun text(id: Int) = starter.findViewById<TextView>(id).text.toString()

    private fun button(id: Int) = starter.findViewById<Button>(id)

    private fun whistleMarkStart() = listOf(R.id.btnWhistle, R.id.btnMark, R.id.btnStart).forEach { button(it).performClick() }

    @Test
    fun startRunsTheHeat() {
        assertEquals("Event 3 | Heat 2", text(R.id.txtEvent))
        whistleMarkStart()
        assertEquals("STARTING…", text(R.id.txtRaceStatus))
        waitUntil { race.actions("START_HEAT").isNotEmpty() }
        // The µs start is divided down to ms so it can be compared with nanoTime in ms and sent
        // back as start_time_ms.
        val gunMs = race.actions("START_HEAT")[0].getLong("client_start_us") / 1000
        assertTrue(abs(System.nanoTime() / 1_000_000 - gunMs) < 5_000)

        race.heatStatus("RUNNING", "start_time_ms" to gunMs)
        race.push("event" to "HEAT_RUNNING", "start_time_ms" to gunMs)
        waitUntil { starter.findViewById<View>(R.id.txtStarterTime).visibility == View.VISIBLE }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil { text(R.id.txtRaceStatus) == "RACE RUNNING" && text(R.id.txtStarterTime) != "00:00.000" }

        button(R.id.btnResetHeat).performClick()
        assertEquals("Cannot reset while race is RUNNING", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun runningStatusBeforeTheFirstSyncIsCorrected() {
        // The server's clock runs an hour ahead, and its gun went 12 s ago.
        race.heatStatus("RUNNING", "start_time_ms" to System.nanoTime() / 1_000_000 + 3_600_000 - 12_000)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil { text(R.id.txtRaceStatus) == "RACE RUNNING" }
        // Pings are now answered with a clock an hour ahead. Once synced, the app can subtract
        // that offset and show about 12 s, which begins 00:1.
        race.aheadUs = 3_600_000_000
        waitUntil {
            // The looper is advanced inside the check so that pings and timer updates scheduled on
            // it keep running.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            text(R.id.txtStarterTime).startsWith("00:1")
        }
    }

    @Test
    fun controlsKeepTheirOrderAndFalseStartRearms() {
        button(R.id.btnMark).performClick()
        button(R.id.btnStart).performClick()
        // Pressing Start without the whistle first finds it disabled; it must neither send
        // START_HEAT nor change the status.
        assertTrue(!button(R.id.btnStart).isEnabled)
        assertEquals("READY", text(R.id.txtRaceStatus))
        Thread.sleep(200)
        assertTrue(race.actions("START_HEAT").isEmpty())

        // The server never confirms this start: its next status is READY again.
        whistleMarkStart()
        waitUntil { race.actions("START_HEAT").size == 1 }
        // With no HEAT_RUNNING pushed, the next poll returns READY and the screen falls back to
        // it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil { text(R.id.txtRaceStatus) == "READY" }

        button(R.id.btnFalseStart).performClick()
        // False start re-arms the sequence: only the whistle stays enabled.
        assertEquals(listOf(true, false, false, false),
            listOf(R.id.btnWhistle, R.id.btnMark, R.id.btnStart, R.id.btnFalseStart).map { button(it).isEnabled })
    }
}

/*
 * Robolectric tests of the lane timekeeper flow against RaceServer, which answers get_heat_data
 * with whatever heatStatus last set and records other messages. Tests enter a lane on the login
 * screen, or start the stopwatch directly with a lane_no extra. They push HEAT_RUNNING and
 * TIME_ACCEPTED events and use volume up as the finish button. aheadUs stays null, so pings are
 * never answered and the app's race clock is taken to be the server's System.nanoTime in ms.
 */
package com.example.aquanext_swimtimer

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaneTimekeeperActivityTest {

    private val race = RaceServer()

    @After
    fun stop() = race.server.shutdown()

    private fun enterLane(text: String): LaneLoginActivity {
        val login = Robolectric.buildActivity(LaneLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edtLane).setText(text)
        login.findViewById<Button>(R.id.btnConfirmLane).performClick()
        return login
    }

    private fun stopwatch(intent: Intent) =
        Robolectric.buildActivity(LaneTimekeeperActivity::class.java, intent).setup().get()

    private fun LaneTimekeeperActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A lane 2 stopwatch in a heat whose gun went [agoMs] ago. */
    private fun runningLane(agoMs: Long): LaneTimekeeperActivity {
        race.heatStatus("READY", "swimmer_name" to "Ana Lima")
        val lane = stopwatch(Intent().putExtra("lane_no", 2))
        waitUntil { lane.text(R.id.txtRaceStatus) == "READY" }
        // With the gun agoMs in the past, the displayed time starts near agoMs; for 10_500 it
        // reads 00:10.
        race.push("event" to "HEAT_RUNNING", "start_time_ms" to System.nanoTime() / 1_000_000 - agoMs)
        waitUntil { lane.text(R.id.txtRaceStatus) == "RUNNING" }
        return lane
    }

    /**
     * Calls onKeyDown directly; its Boolean result tells whether the screen consumed the key.
     */
    private fun LaneTimekeeperActivity.volumeKey() =
        onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))

    @Test
    fun laneTimesItsSwimmerToTheOfficialTime() {
        race.heatStatus("READY", "swimmer_name" to "Ana Lima", "club" to "Sharks", "seed_time" to "00:31.50")
        val login = enterLane("4")
        // The lane number must also be stored in the timer_prefs preferences.
        assertEquals(4, login.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).getInt("lane_no", 0))
        // The Intent that the login screen started is reused, so its extras reach the stopwatch
        // unchanged.
        val lane = stopwatch(shadowOf(login).nextStartedActivity)
        waitUntil { lane.text(R.id.txtSwimmer) == "Swimmer: Ana Lima" }
        assertEquals("/ws/lane?lane=4", race.server.takeRequest().path)
        assertEquals("READY", lane.text(R.id.txtRaceStatus))

        // No SYNC_PONG is sent, so the app's clock is the server's: the gun went 10.5 s ago.
        race.push("event" to "HEAT_RUNNING", "start_time_ms" to System.nanoTime() / 1_000_000 - 10_500)
        waitUntil { lane.text(R.id.txtRaceStatus) == "RUNNING" && lane.text(R.id.txtTime).startsWith("00:10") }

        assertTrue(lane.volumeKey())
        waitUntil { race.actions("FINISH").size == 1 }
        // 31234 ms is expected as minutes, seconds and milliseconds: 00:31.234.
        race.push("event" to "TIME_ACCEPTED", "time_ms" to 31234)
        waitUntil { lane.text(R.id.txtSubmitStatus) == "OFFICIAL TIME: 00:31.234" }
    }

    @Test
    fun finishBeforeTenSecondsIsRefused() {
        // A press 9 s after the gun is under the 10 s minimum, so it is refused on the device and
        // no FINISH is sent.
        val lane = runningLane(9_000)

        assertTrue(lane.volumeKey())
        assertEquals("TOO EARLY (<10s)", lane.text(R.id.txtSubmitStatus))
        Thread.sleep(200)
        assertTrue(race.actions("FINISH").isEmpty())
    }

    @Test
    fun runningPollBeforeTheTimeIsStoredKeepsTheFinish() {
        val lane = runningLane(10_500)
        assertTrue(lane.volumeKey())
        waitUntil { race.actions("FINISH").size == 1 }

        race.heatStatus("RUNNING", "event_name" to "Polled", "start_time_ms" to System.nanoTime() / 1_000_000 - 11_000)
        // Advancing the main looper by a second lets the screen's delayed status request run; this
        // RUNNING status is its answer.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil { lane.text(R.id.txtEventName) == "Polled" }
        // A RUNNING poll must not take the lane out of SAVING while its time is unconfirmed, and a
        // second press must send no second FINISH.
        assertEquals("SAVING", lane.text(R.id.txtRaceStatus))
        lane.volumeKey()
        Thread.sleep(200)
        assertEquals(1, race.actions("FINISH").size)
    }

    @Test
    fun laneReconnectsAfterACleanCloseAndLetsGoWhenDestroyed() {
        race.heatStatus("READY", "swimmer_name" to "Ana Lima")
        val controller = Robolectric.buildActivity(LaneTimekeeperActivity::class.java,
            Intent().putExtra("lane_no", 2)).setup()
        val lane = controller.get()
        waitUntil { lane.text(R.id.txtRaceStatus) == "READY" }
        race.hangUp()
        // A clean close from the server counts as a lost connection. Idling two seconds lets the
        // delayed reconnect run, which shows up as a second upgrade request.
        waitUntil { lane.text(R.id.txtRaceStatus) == "CONNECTION LOST" }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil { race.server.requestCount == 2 && race.closes == 1 }

        controller.pause().stop().destroy()
        waitUntil { race.closes == 2 }
        val pings = race.actions("sync_ping").size
        // After destroy, advancing time and waiting must bring no further sync pings and no new
        // connection.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertEquals(pings, race.actions("sync_ping").size)
        assertEquals(2, race.server.requestCount)
    }

    @Test
    fun laneMustBeAPositiveNumber() {
        // Zero and non-numeric text are both rejected with the same toast.
        for (text in listOf("0", "two")) {
            val login = enterLane(text)
            assertEquals("Enter a valid lane number", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(login).nextStartedActivity)
        }
    }

    @Test
    fun emptyLaneOfAReadyHeat() {
        race.heatStatus("READY", "swimmer_name" to "")
        val lane = stopwatch(Intent().putExtra("lane_no", 6))
        waitUntil { lane.text(R.id.txtSwimmer) == "EMPTY LANE / No Swimmer Assigned" }
        // A lane whose swimmer name is empty shows the empty-lane text and NA as club.
        assertEquals("NA", lane.text(R.id.txtClub))
    }
}

/*
 * Robolectric tests of the heat list screen, with one MockWebServer dispatcher that answers every
 * request by path. Attendance saves get saveReply, the list for event 2 is refused, and any other
 * list request gets listBody. Each test opens the screen, waits for rows and forces a 1000×2000
 * layout so the RecyclerView creates its row views. It then checks tabs, row texts, row colours,
 * posted forms and toasts, awaiting OkHttp-thread results with waitUntil or a sleep followed by a
 * main-looper idle.
 */
package com.example.aquanext_swimtimer

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeatlistActivityTest {

    /**
     * The heats object is keyed by heat numbers as strings, in no order. The tests expect heat 2
     * before heat 10, so the keys are sorted as numbers, and the key x is expected to be left out.
     */
    private val heats = """{"success":true,"primary_event":1,"current_event":1,
        "events":[{"event_number":1},{"event_number":2}],
        "heats":{"10":[{"lane_no":5,"swimmer_name":"Ana","club":"Sharks"}],
                 "x":[{"lane_no":1,"swimmer_name":"Nobody","club":"-"}],
                 "2":[{"lane_no":3,"swimmer_name":"Ben","club":"Orcas","attendance":"ABSENT"}]}}"""

    @Volatile private var listBody = heats
    @Volatile private var saveReply = MockResponse()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("/save_attendance.php")) saveReply
                else MockResponse().setBody(if (request.path!!.endsWith("?event=2")) """{"success":false}""" else listBody)
        }
        useApi(this)
    }

    @After
    fun stop() = server.shutdown()

    private fun open(): Pair<LinearLayout, RecyclerView> {
        val activity = Robolectric.buildActivity(HeatlistActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { recycler.adapter!!.itemCount > 0 }
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 2000)
        return activity.findViewById<LinearLayout>(R.id.eventTabs) to recycler
    }

    /**
     * Heat headers are plain TextViews; swimmer rows hold a txtName view.
     */
    private fun rowTexts(recycler: RecyclerView) = (0 until recycler.childCount).map {
        val row = recycler.getChildAt(it)
        (row as? TextView ?: row.findViewById(R.id.txtName)).text.toString()
    }

    @Test
    fun heatsShowInOrderAndAttendanceIsSaved() {
        val (tabs, recycler) = open()
        assertEquals(listOf("E1", "E2"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text })
        assertEquals(listOf("Heat 2", "Ben", "Heat 10", "Ana"), rowTexts(recycler))

        val ben = recycler.getChildAt(1)
        // Ben is ABSENT, which shows as this pale red; after PRESENT is saved, the row turns the
        // green checked below.
        assertEquals(0xFFFDE8E8.toInt(), (ben.background as ColorDrawable).color)
        ben.findViewById<Button>(R.id.btnP).performClick()
        // The first request taken is the screen's initial list load; the save comes next.
        server.takeRequest()
        val save = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/app_api/save_attendance.php", save.path)
        assertEquals("primary_event=1&event_number=1&heat_no=2&lane_no=3&status=PRESENT", save.body.readUtf8())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Saved" }
        // Laying out again lets the adapter rebind the row after the save changed its state.
        recycler.layout(0, 0, 1000, 2000)
        val row = recycler.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(0xFFE6F9F0.toInt(), (row.background as ColorDrawable).color)
    }

    @Test
    fun tabLoadsItsEventAndRefusedReplyKeepsRows() {
        val (tabs, recycler) = open()
        tabs.getChildAt(1).performClick()
        server.takeRequest()
        assertEquals("/app_api/heatlist_live_app.php?event=2", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // A refused reply changes nothing visible to wait for, so a fixed pause lets the reply
        // arrive and the idle runs its handling.
        Thread.sleep(300)
        idleMain()
        recycler.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Heat 2", "Ben", "Heat 10", "Ana"), rowTexts(recycler))

        // The rows shown are still event 1's, so Ben's attendance is saved under event 1.
        recycler.getChildAt(1).findViewById<Button>(R.id.btnP).performClick()
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("&event_number=1&"))
    }

    @Test
    fun failedSavesAreReported() {
        val (_, recycler) = open()
        // A save answered with status 500 gives Not saved, while the dropped connection below
        // gives Network error.
        saveReply = MockResponse().setResponseCode(500)
        recycler.getChildAt(1).findViewById<Button>(R.id.btnP).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Not saved" }
        saveReply = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        recycler.layout(0, 0, 1000, 2000)
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Button>(R.id.btnA).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Network error" }
    }

    @Test
    fun errorPageIsReported() {
        // A reply that is not JSON is expected to be reported like a network failure.
        listBody = "<html>502 Bad Gateway</html>"
        Robolectric.buildActivity(HeatlistActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Network error" }
    }
}

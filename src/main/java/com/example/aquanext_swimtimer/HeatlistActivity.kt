/*
 * Loads the live heat list for one event, shows a tab per event, and lists lanes grouped under
 * "Heat N" headers through HeatAdapter. Every load goes through loadData, and each reply resets
 * selectedEvent to the server's current_event and rebuilds both the tabs and the shared row list
 * on the UI thread. Tapping a tab sets selectedEvent and reloads. Attendance taps from the adapter
 * reach saveAttendance, which posts the lane's event, heat and lane together with primaryEvent.
 * Saves are ignored until a load has set primaryEvent.
 */
package com.example.aquanext_swimtimer

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class HeatlistActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: HeatAdapter
    private lateinit var eventTabs: LinearLayout

    private val client = OkHttpClient()
    private val list = mutableListOf<Row>()

    /**
     * -1 means no event has been chosen yet, so the first request omits the event parameter.
     */
    private var selectedEvent = -1
    /**
     * This stays -1 until a reply supplies primary_event, and saveAttendance refuses to post while
     * it is -1.
     */
    private var primaryEvent = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heatlist)

        recycler = findViewById(R.id.recycler)
        eventTabs = findViewById(R.id.eventTabs)

        adapter = HeatAdapter(list) { lane, status ->
            saveAttendance(lane, status)
        }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        loadData()
    }

    private fun loadData() {

        val url =
            if (selectedEvent == -1)
                System.getProperty("poolclock.api", "https://poolclock.example/app_api") + "/heatlist_live_app.php"
            else
                System.getProperty("poolclock.api", "https://poolclock.example/app_api") + "/heatlist_live_app.php?event=$selectedEvent"

        val req = Request.Builder().url(url).build()

        client.newCall(req).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { toast("Network error") }
            }

            override fun onResponse(call: Call, response: Response) {

                // A reply that is not JSON or lacks a required key shows the same message as a
                // failed request instead of throwing.
                try {
                    // An empty body or a reply whose success is false returns with no message at
                    // all.
                    val json = JSONObject(response.body?.string() ?: return)

                    if (!json.optBoolean("success")) return

                    // The selection is overwritten by the server's current_event. Tapping E5
                    // requests ?event=5, but the tab highlighted afterwards is whatever
                    // current_event the reply names.
                    primaryEvent = json.getInt("primary_event")
                    val currentEvent = json.getInt("current_event")
                    selectedEvent = currentEvent

                    val events = json.getJSONArray("events")
                    val heats = json.getJSONObject("heats")

                    val rows = mutableListOf<Row>()

                    // Heat keys arrive as strings and are sorted numerically, so keys "1", "10",
                    // "2" give headers in the order 1, 2, 10. Non-numeric keys are dropped.
                    val heatNos = mutableListOf<Int>()
                    val keys = heats.keys()
                    while (keys.hasNext()) {
                        keys.next().toIntOrNull()?.let { heatNos.add(it) }
                    }
                    heatNos.sort()

                    heatNos.forEach { heatNo ->

                        rows.add(Row.Header("Heat $heatNo"))

                        val arr = heats.getJSONArray(heatNo.toString())

                        for (i in 0 until arr.length()) {

                            // A missing lane_no, swimmer_name or club throws and is caught below.
                            // A missing attendance becomes "" through optString, which the adapter
                            // shows as unmarked.
                            val o = arr.getJSONObject(i)

                            rows.add(
                                Row.Item(
                                    LaneItem(
                                        o.getInt("lane_no"),
                                        o.getString("swimmer_name"),
                                        o.getString("club"),
                                        o.optString("attendance"),
                                        heatNo,
                                        currentEvent
                                    )
                                )
                            )
                        }
                    }

                    // The rows are built on the callback thread, but the list the adapter reads is
                    // changed only here on the UI thread.
                    runOnUiThread {
                        try {
                            renderTabs(events)
                        } catch (e: JSONException) {
                            toast("Network error")
                        }
                        // The adapter holds this same list instance, so it is refilled in place
                        // rather than reassigned.
                        list.clear()
                        list.addAll(rows)
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    runOnUiThread { toast("Network error") }
                }
            }
        })
    }

    private fun renderTabs(events: JSONArray) {

        // The tabs are cleared before each rebuild; without this, every load would append another
        // full set.
        eventTabs.removeAllViews()

        for (i in 0 until events.length()) {

            val ev = events.getJSONObject(i).getInt("event_number")

            val tv = TextView(this)
            tv.text = "E$ev"
            tv.setPadding(40, 20, 40, 20)

            if (ev == selectedEvent) {
                tv.setBackgroundColor(0xFF2563EB.toInt())
                tv.setTextColor(Color.WHITE)
            } else {
                tv.setBackgroundColor(0xFFE5E7EB.toInt())
                tv.setTextColor(Color.BLACK)
            }

            tv.setOnClickListener {
                // The reply to this load may set a different selectedEvent, as noted in the parse
                // above.
                selectedEvent = ev
                loadData()
            }

            eventTabs.addView(tv)
        }
    }

    private fun saveAttendance(lane: LaneItem, status: String) {

        if (primaryEvent == -1 || selectedEvent == -1) return

        val body = FormBody.Builder()
            .add("primary_event", primaryEvent.toString())
            .add("event_number", lane.eventNo.toString())
            .add("heat_no", lane.heatNo.toString())
            .add("lane_no", lane.laneNo.toString())
            .add("status", status)
            .build()

        val req = Request.Builder()
            .url(System.getProperty("poolclock.api", "https://poolclock.example/app_api") + "/save_attendance.php")
            .post(body)
            .build()

        // "Saved" appears only for a successful HTTP reply. The row already shows the new status,
        // so an error status or a transport failure is reported as well.
        client.newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The reply body is never read, so closing it releases the connection. The status
                // code is still available afterwards.
                response.close()
                if (!response.isSuccessful) {
                    runOnUiThread { toast("Not saved") }
                    return
                }
                runOnUiThread { toast("Saved") }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { toast("Network error") }
            }
        })
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Asks for a lane number and rejects anything that is not a whole number of at least 1. It stores
 * a valid number as "lane_no" in "timer_prefs" and opens LaneTimekeeperActivity with the same
 * number as an extra.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class LaneLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lane_login)

        val edtLane = findViewById<EditText>(R.id.edtLane)
        val btnConfirm = findViewById<Button>(R.id.btnConfirmLane)

        btnConfirm.setOnClickListener {
            val lane = edtLane.text.toString().trim().toIntOrNull()
            // Input is trimmed first, so " 3 " is accepted as 3, while "0", "-2" or "abc" show the
            // toast.
            if (lane == null || lane <= 0) {
                Toast.makeText(this, "Enter a valid lane number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Store the assigned lane
            getSharedPreferences("timer_prefs", MODE_PRIVATE)
                .edit()
                .putInt("lane_no", lane)
                .apply()

            // Go to timekeeper screen
            startActivity(
                Intent(this, LaneTimekeeperActivity::class.java)
                    .putExtra("lane_no", lane)
            )
            // Finishing removes this screen from the back stack once a lane is set.
            finish()
        }
    }
}

/*
 * Inflates the role menu and wires its three buttons, each to start one screen through an explicit
 * Intent that carries no extras. The menu never finishes itself, so pressing Back on any of those
 * screens returns here.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * The role menu shown after login: each button opens the screen of one role.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btnStarter).setOnClickListener {
            startActivity(Intent(this, StarterLoginActivity::class.java))
        }
        findViewById<Button>(R.id.btnTimekeeper).setOnClickListener {
            startActivity(Intent(this, LaneLoginActivity::class.java))
        }
        findViewById<Button>(R.id.btncoc).setOnClickListener {
            startActivity(Intent(this, HeatlistActivity::class.java))
        }
    }
}

/*
 * Holds one swimmer's lane row; only status can change.
 */
package com.example.aquanext_swimtimer

data class LaneItem(
    val laneNo: Int,
    val name: String,
    val club: String,
    var status: String,   // "", "PRESENT", "ABSENT"
    val heatNo: Int,
    val eventNo: Int
)

/*
 * Sealed list row type: either a section header text or one lane item.
 */
package com.example.aquanext_swimtimer

sealed class Row {
    data class Header(val text: String) : Row()
    data class Item(val lane: LaneItem) : Row()
}

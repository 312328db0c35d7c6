package com.example.paimalink.ui.screen

/** The hour group the grid's first visible item belongs to: its hour, photo count and header's item index. */
data class DateSection(val hourKey: Long, val count: Int, val firstIndex: Int)

package com.example.paimalink.ui.screen

/** One storage of the MTP device as the import screen lists it (chip label with capacity, and storage id). */
data class MtpStorageInfo(
    val id: Int,
    val name: String,
    val totalBytes: Long = 0L,
    val freeBytes: Long = 0L,
)

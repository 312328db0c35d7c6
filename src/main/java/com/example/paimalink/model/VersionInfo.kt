/*
 * Describes one listed version with its change list and download details.
 */
package com.example.paimalink.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Download URL and MD5 are nullable here, while VersionCheckResponse defaults them to "".
 */
data class VersionInfo(
    @b_2("version") val version: String,
    @b_2("force_update") val forceUpdate: Boolean = false,
    @b_2("changes") val changes: List<String> = emptyList(),
    @b_2("download_url") val downloadUrl: String? = null,
    @b_2("file_size") val fileSize: Long = 0,
    @b_2("file_md5") val fileMd5: String? = null
)

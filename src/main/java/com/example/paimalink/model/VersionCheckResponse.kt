/*
 * Holds an update-check answer: whether an update exists, its version, and optional force flag,
 * log and download details.
 */
package com.example.paimalink.model

import com.google.gson.annotations.SerializedName as b_2
import androidx.annotation.Keep as a_2

/**
 * Only the first three fields are required; Kotlin callers omitting the rest get false, "" or 0.
 */
@a_2
data class VersionCheckResponse(
    @b_2("has_update")
    val hasUpdate: Boolean,
    @b_2("latest_version")
    val latestVersion: String,
    @b_2("latest_version_code")
    val latestVersionCode: Int,
    @b_2("force_update")
    val forceUpdate: Boolean = false,
    @b_2("update_log")
    val updateLog: String = "",
    @b_2("download_url")
    val downloadUrl: String = "",
    @b_2("file_size")
    val fileSize: Long = 0,
    @b_2("file_md5")
    val fileMd5: String = ""
)

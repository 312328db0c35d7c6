/*
 * Carries the current version name, numeric version code and package name, serialized by Gson
 * under snake_case keys.
 */
package com.example.paimalink.model

import com.google.gson.annotations.SerializedName as b_2
import androidx.annotation.Keep as a_2

@a_2
data class VersionCheckRequest(
    @b_2("current_version")
    val currentVersion: String,
    @b_2("version_code")
    val versionCode: Int,
    @b_2("package_name")
    val packageName: String
)

/*
 * Pairs the at_least version string with its required VersionInfo list.
 */
package com.example.paimalink.model

import com.google.gson.annotations.SerializedName as b_2

data class VersionListResponse(
    @b_2("at_least") val atLeast: String,
    @b_2("versions") val versions: List<VersionInfo>
)

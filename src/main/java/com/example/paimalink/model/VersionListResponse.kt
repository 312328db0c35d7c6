package com.example.paimalink.model

import a5.b_2

/**
 * Neither field has a default, though versions may still be an empty list.
 */
data class VersionListResponse(
    @b_2("at_least") val atLeast: String,
    @b_2("versions") val versions: List<VersionInfo>
)

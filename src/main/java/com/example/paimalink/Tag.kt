package com.example.paimalink

/** Log tags. */
object Tag {
    const val PrivaRioActivity = "PrivaRioActivity"
}

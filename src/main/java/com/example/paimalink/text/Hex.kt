package com.example.paimalink.text

/** The value as 8 upper-case hex digits (unsigned), e.g. 65537 gives "00010001". */
fun Int.toHex(): String = "%08X".format(this)

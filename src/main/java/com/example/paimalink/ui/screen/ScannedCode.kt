package com.example.paimalink.ui.screen

/** The PC address a scanned code names, or null when the code names none. */
fun handleScannedCode(code: String): String? = pcServerAddress(code.trim())

fun validateScannedCode(code: String): Boolean = handleScannedCode(code) != null

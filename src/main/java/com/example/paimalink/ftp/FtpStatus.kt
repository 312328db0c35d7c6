/*
 * Represents FTP server state as one of three cases: running with address, port and credentials,
 * an error message, or stopped.
 */
package com.example.paimalink.ftp

sealed class FtpStatus {
    data class Running(
        val ip: String,
        val port: Int,
        val username: String,
        val password: String
    ) : FtpStatus()
    
    data class Error(val message: String) : FtpStatus()
    
    data object Stopped : FtpStatus() {
        override fun toString(): String = "Stopped"
    }
}

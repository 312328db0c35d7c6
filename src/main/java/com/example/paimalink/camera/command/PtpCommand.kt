package com.example.paimalink.camera.command

import app.channel.CommandChannel
import camera.ptp.Priority

/**
 * A named camera command run over a CommandChannel. The three flags tell the caller whether it
 * needs a session and whether it may be cancelled or retried.
 */
interface PtpCommand {
    val commandName: String

    val state: Priority

    suspend fun execute(channel: CommandChannel): Any?

    val requiresSession: Boolean

    val isCancellable: Boolean

    val isRetryable: Boolean
}

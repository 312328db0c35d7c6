package com.example.paimalink.camera.command;

import app.channel.CommandChannel;

import camera.ptp.Priority;

import l5.Continuation;

/**
 * A named camera command run over a CommandChannel. The three flags tell the caller whether it
 * needs a session and whether it may be cancelled or retried.
 */
public abstract interface PtpCommand {
    public abstract java.lang.String getCommandName();

    public abstract Priority getState();

    public abstract java.lang.Object execute(CommandChannel channels, Continuation continuation);

    public abstract boolean requiresSession();

    public abstract boolean isCancellable();

    public abstract boolean isRetryable();
}

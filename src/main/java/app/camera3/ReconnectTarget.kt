package app.camera3

/** The camera a delayed reconnect (SuspendLambdaTask kind 5) goes back to. */
interface ReconnectTarget

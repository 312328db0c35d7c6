package usb.transport

// The workers' deadline helpers. The same two functions stand in app/format/AppUtils.kt, which does
// not compile yet; once it does, the workers can import them from there and this file goes.

internal fun deadlineNanos(timeoutMillis: Long): Long {
    val clamped = if (timeoutMillis < 0L) 0L else timeoutMillis
    return System.nanoTime() + clamped * 1_000_000L
}

internal fun remainingMillis(deadlineNanos: Long): Long {
    val remaining = deadlineNanos - System.nanoTime()
    return (if (remaining < 1_000_000L) 1_000_000L else remaining) / 1_000_000L
}

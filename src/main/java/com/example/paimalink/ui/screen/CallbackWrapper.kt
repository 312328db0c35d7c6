/*
 * Wraps a no-argument callback, logs a cancellation message first when caseId is 0, and returns
 * Unit whatever the delegate returns.
 */
package com.example.paimalink.ui.screen

import com.example.paimalink.util.FileLogger

class CallbackWrapper(
    private val caseId: Int,
    private val delegate: () -> Any?
) : () -> Any? {
    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                FileLogger.i("BindingConfirmation", "User cancelled binding")
                delegate.invoke()
            }
            else -> delegate.invoke()
        }
        return Unit
    }
}

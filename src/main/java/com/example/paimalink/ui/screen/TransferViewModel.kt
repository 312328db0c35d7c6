/*
 * Runs a suspend block under a mutex so blocks never overlap; disabled calls return at once, and
 * finally always unlocks.
 */
package com.example.paimalink.ui.screen

import kotlinx.coroutines.sync.Mutex

class TransferViewModel constructor() {
    private val mutex = Mutex()

    suspend fun runExclusive(enabled: Boolean, block: suspend () -> Unit) {
        if (!enabled) return
        mutex.lock()
        try {
            block.invoke()
        } finally {
            mutex.unlock()
        }
    }
}

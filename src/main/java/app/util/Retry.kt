package app.util

import kotlinx.coroutines.delay

/** Runs block (given the 1-based attempt) up to times times, delayMs apart, until it gives true. */
suspend fun retry(times: Int, delayMs: Long, block: suspend (Int) -> Boolean): Boolean {
    for (attempt in 1..times) {
        if (block(attempt)) return true
        if (attempt < times) delay(delayMs)
    }
    return false
}

package app.circuitbreaker

/** The breaker's three states; open keeps when it opened, half-open the trial successes so far. */
sealed class CircuitState {
    object ClosedState : CircuitState()
    data class OpenState(val openedAt: Long) : CircuitState()
    data class HalfOpenState(val successCount: Int) : CircuitState()
}

/** Handed back by [CircuitBreaker] when it rejects a call while open. */
class CircuitOpenException(message: String) : Exception(message)

package app.camera3

/** Adaptive cooldown of Sony buffer reads: the delay multiplier and the current success streak. */
class BackoffState {
    var multiplier: Double = 1.0
    var consecutiveSuccesses: Int = 0
}

package shot

/** A pending shot timeout; entries with higher [priority] are handled first. */
class ShotTimeoutEntry(val priority: Int)

package common

/** A copy of a set read from SharedPreferences (which must not be modified in place); null reads as empty. */
fun toSafeSet(set: Set<String>?): Set<String> = set?.toSet() ?: emptySet()

package app.capture

/** The lowest slot in 0 until slotCount not yet captured, or null when all are. */
fun firstMissingSlot(slotCount: Int, captured: Set<Int>): Int? = (0 until slotCount).firstOrNull { it !in captured }

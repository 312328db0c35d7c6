package motion

/** x of a velocity packed as a Long (float bits in the high 32 bits). */
fun Long.xComponent(): Float = Float.fromBits((this ushr 32).toInt())

/** y of a velocity packed as a Long (float bits in the low 32 bits). */
fun Long.yComponent(): Float = Float.fromBits(toInt())

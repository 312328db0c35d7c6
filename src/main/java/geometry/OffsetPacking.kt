package geometry

import androidx.compose.ui.geometry.Offset

/** Unpacks an Offset stored as a Long: x in the high 32 bits, y in the low 32 bits (float bits). */
fun Long.toOffset(): Offset = Offset(Float.fromBits((this ushr 32).toInt()), Float.fromBits(toInt()))

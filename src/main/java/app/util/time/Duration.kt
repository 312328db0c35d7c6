/*
 * Provides arithmetic on raw Long durations whose lowest bit marks the unit, clamping out-of-range
 * results to flagged limits. plusImpl adds a millisecond amount to a nanosecond amount, and
 * unaryMinus turns an encoded value back into a plain Long.
 */
package app.util.time

import app.transfer3.PtpUtils
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

// 原始 Long 值的最低位为 1 表示以毫秒存储，为 0 表示以纳秒存储，其余位为数值
public abstract class Duration : Comparable<Duration> {
    public companion object {
        public val ZERO: Int = 0
        private const val MILLIS_TO_NANOS = 1_000_000L
        private const val MAX_NANOS_IN_MILLIS = 4_611_686_018_427L
        private const val MAX_MILLIS = 4_611_686_018_427_387_903L
        public val INFINITE: Long = PtpUtils.shiftAndFlag(MAX_MILLIS)
        public val NEG_INFINITE: Long = PtpUtils.shiftAndFlag(-MAX_MILLIS)

        /**
         * Here lhs is read as milliseconds and rhs as nanoseconds. For example, lhs 5 and rhs
         * 2_500_000 give 7 ms with 500_000 ns left over, so the result is 7_500_000 shl 1, a
         * nanosecond value with bit 0 clear.
         */
        public fun plusImpl(lhs: Long, rhs: Long): Long {
            val lhsMillis = lhs
            val rhsMillis = rhs / MILLIS_TO_NANOS
            val totalMillis = lhsMillis + rhsMillis
            return if (totalMillis in -MAX_NANOS_IN_MILLIS + 1..<MAX_NANOS_IN_MILLIS) {
                (totalMillis * MILLIS_TO_NANOS + (rhs - rhsMillis * MILLIS_TO_NANOS)) shl 1
            } else {
                // Outside the range, the millisecond total is clamped to ±MAX_MILLIS before being
                // flagged.
                PtpUtils.shiftAndFlag(PtpUtils.coerceIn(totalMillis, -MAX_MILLIS, MAX_MILLIS))
            }
        }
        public fun unaryMinus(rawValue: Long): Long {
            // toInt keeps the low bits, so this test sees only the unit bit.
            val positive = (rawValue.toInt() and 1) == 1
            if (positive && !isInfinite(rawValue)) return rawValue shr 1
            val unit = DurationUnit.MILLISECONDS
            if (rawValue == INFINITE) return Long.MAX_VALUE
            if (rawValue == NEG_INFINITE) return Long.MIN_VALUE
            // Only nanosecond values reach this line, and the conversion to milliseconds
            // truncates. For example, raw 15_000_000 holds 7_500_000 ns, which gives 7.
            return unit.toTimeUnit().convert((rawValue shr 1), (if (positive) unit else DurationUnit.NANOSECONDS).toTimeUnit())
        }
        public fun isInfinite(rawValue: Long): Boolean = (rawValue == INFINITE || rawValue == NEG_INFINITE)

    }
}

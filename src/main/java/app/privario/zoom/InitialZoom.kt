/*
 * Immutable bundle of three zoom scale limits plus a base and a user transform, with one shared
 * default and value-based equality, hashing and text. Equality and hashing both walk the five
 * fields in declaration order, so equal instances always produce equal hashes.
 */
package app.privario.zoom

import com.github.panpf.zoomimage.util.ZoomTransform

public class InitialZoom
    public constructor(
        @JvmField public val minScale: Float,
        @JvmField public val mediumScale: Float,
        @JvmField public val maxScale: Float,
        @JvmField public val baseTransform: ZoomTransform,
        @JvmField public val userTransform: ZoomTransform,
    ) {
        public companion object {
            /**
             * A single instance is shared by every caller of DEFAULT, with all scales at 1.0 and
             * both transforms at identity.
             */
            @JvmField
            public val DEFAULT: InitialZoom = InitialZoom(1.0f, 1.0f, 1.0f, ZoomTransform.IDENTITY, ZoomTransform.IDENTITY)
        }

        public override fun equals(other: Any?): Boolean {
            if (this ===
                other
            ) {
                return true
            }
            if (other !is InitialZoom) {
                return false
            }
            // Float.compare instead of == treats NaN as equal to NaN and 0.0f as different from
            // -0.0f, which matches Float.hashCode and keeps equals consistent with hashing.
            if (java.lang.Float.compare(minScale, other.minScale) != 0
            ) {
                return false
            }
            if (java.lang.Float.compare(mediumScale, other.mediumScale) != 0
            ) {
                return false
            }
            if (java.lang.Float.compare(maxScale, other.maxScale) != 0
            ) {
                return false
            }
            if (baseTransform != other.baseTransform) {
                return false
            }
            return userTransform == other.userTransform
        }

        // Starts from 0 and folds each field as h * 31 + hash; for example minScale 1.0f
        // contributes Float.hashCode(1.0f) = 1065353216 before the later multiplications, and Int
        // overflow simply wraps.
        public override fun hashCode(): Int =
            (
                (
                    (
                        (
                            (
                                0 * 31 +
                                    java.lang
                                        .Float
                                        .hashCode(minScale)
                            ) * 31 +
                                java.lang
                                    .Float
                                    .hashCode(
                                        mediumScale,
                                    )
                        ) * 31 +
                            java.lang
                                .Float
                                .hashCode(
                                    maxScale,
                                )
                    ) * 31 +
                        baseTransform
                            .hashCode()
                ) * 31 +
                userTransform
                    .hashCode()
            )

        // Lists all five fields in declaration order, delegating each transform to its own
        // toString.
        public override fun toString(): String =
            "InitialZoom(" +
                "minScale=$minScale, " +
                "mediumScale=$mediumScale, " +
                "maxScale=$maxScale, " +
                "baseTransform=$baseTransform, " +
                "userTransform=$userTransform)"
    }

package app.image2

import android.content.Context
import androidx.compose.ui.graphics.painter.Painter
import j1.g_2
import q3.a_2
import u1.o
import x3.l_2
import x3.m_2
import x3.n_2
import x5.p

class SubsamplingImageGenerator : a_2 {

    override suspend fun a(
        context: Context,
        imageLoader: g_2,
        result: o,
        painter: Painter
    ): Any {
        val decoder = p(context, imageLoader, result.b)
        // When p returns null, this yields m_2 with a message rather than throwing.
        return if (decoder == null) {
            m_2("Unsupported data")
        } else {
            n_2(l_2(decoder))
        }
    }
    
    /**
     * The class has no state, so all instances compare equal and share one hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class.java != other::class.java) return false

        return true
    }

    override fun hashCode(): Int {
        return this::class.hashCode()
    }

    override fun toString(): String = "EngineCoilComposeSubsamplingImageGenerator"
}

/*
 * A single function object whose behaviour is picked by kind: it creates IDs, mutexes and maps,
 * formats bytes and stack frames, extracts grid item keys, and returns fixed three-column or
 * full-width grid spans.
 */
package app.camera

import app.camera.cache.cacheKey
import app.camera.cache.GridPhotoItem
import app.transfer2.TemplateEntry
import app.ui.state.UiState
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.paimalink.ui.screen.LargeImageDisposeEffect
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.ui.screen.handleScannedCode
import com.example.paimalink.ui.screen.validateScannedCode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FunctionDispatcher(
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Because kind is a val, an instance always runs the same branch; p1 is cast without a check,
     * so a wrong argument type throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> UUID.randomUUID().toString()
        // Formats a byte as two lowercase hex digits, with negative bytes shown unsigned: -1 gives
        // ff and 10 gives 0a.
        1 -> java.lang.String.format("%02x", p1 as Byte)
        2 -> UUID.randomUUID().toString()
        3 -> (p1 as Sequence<*>).iterator()
        4 -> p1
        5 -> p1 == null
        6 -> LargeImageDisposeEffect()
        7 -> (p1 as PhotoGridItemWithBitmap).index
        8 -> GridItemSpan(3)
        9 -> (p1 as PhotoGridItemWithBitmap).index
        10 -> GridItemSpan(3)
        11 -> (p1 as app.camera3.PhoneGalleryItem).id
        12 -> GridItemSpan(3)
        13 -> (p1 as GridPhotoItem).cacheKey()
        14 -> GridItemSpan(3)
        15 -> handleScannedCode(p1 as String)
        16 -> validateScannedCode(p1 as String)
        17 -> (p1 as Throwable).cause
        18 -> ConcurrentHashMap<Any, Any>()
        19 -> kotlinx.coroutines.sync.Mutex()
        20 -> kotlinx.coroutines.sync.Mutex()
        21 -> kotlinx.coroutines.sync.Mutex()
        // Shortens a frame to its simple class, method and line: com.x.Foo, bar, 12 gives
        // Foo.bar:12, and a class name without a dot is kept whole.
        22 -> (p1 as StackTraceElement).let { "${it.className.substringAfterLast('.', it.className)}.${it.methodName}:${it.lineNumber}" }
        23 -> (p1 as UiState).copy(false, false, 0)
        24 -> (p1 as UiState).copy(false, false, 0)
        25 -> p1 as Nothing
        26 -> p1 as Int
        27 -> GridItemSpan((p1 as LazyGridItemSpanScope).maxLineSpan)
        28 -> (p1 as TemplateEntry).templateId
        else -> p1 as? kotlinx.coroutines.CoroutineDispatcher
    }
}

// coil implements these two interfaces internally; this class stands in for its empty weak cache and network observer.
@file:Suppress("INVISIBLE_REFERENCE")

package app.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.SystemClock
import android.text.Editable
import android.text.Selection
import app.booth.BoothTemplate
import app.booth.PixelRect
import app.booth.PixelSize
import app.camera.cache.PhotoIdentity
import app.exit.ExitReasonStore
import coil.memory.MemoryCache
import com.example.paimalink.service.KeepAliveService
import com.example.paimalink.util.FileLogger
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.Path
import app.data.store.SafeLoggingExecutor
import app.codec.CodecKey
import app.scheduler.ConfigValue
import app.scheduler.Flag
import app.scheduler.SchedulerConfig
import android.view.inputmethod.InputConnection
import androidx.emoji2.text.EmojiSpan
import coil.network.NetworkObserver
import coil.memory.WeakMemoryCache
import javax.inject.Provider
import org.slf4j.ILoggerFactory
import org.slf4j.Logger
import org.slf4j.helpers.NOPLogger
import java.util.Arrays
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Only get() and now() read the type value. The no-argument constructor uses 1, and get() gives
 * SchedulerConfig a PipelineHelper(10), whose now() therefore reads wall-clock time.
 */
class PipelineHelper(val type: Int) : Provider<Any>, ILoggerFactory, WeakMemoryCache, NetworkObserver, TemplateComposer {

    constructor() : this(1) {
        ConcurrentHashMap<Any, Any>()
    }

    companion object {
        @JvmField
        var instance: PipelineHelper? = null

        @JvmStatic
        fun isNotClassFile(path: Path): Boolean {
            // The path is matched as UTF-8 bytes so that the byte index from lastIndexOf lines up
            // with substring. Only the text after the last separator is tested.
            var nameBytes: ByteString = path.toString().encodeUtf8()
            // 先找最后一个斜杠，找不到再找反斜杠
            var lastSlash = nameBytes.lastIndexOf("/".encodeUtf8())
            // Backslash is looked for only when no forward slash exists, so in "a\\b/C.Class" the
            // name is "C.Class" and the result is false.
            if (lastSlash == -1) {
                lastSlash = nameBytes.lastIndexOf("\\".encodeUtf8())
            }
            if (lastSlash != -1) {
                nameBytes = nameBytes.substring(lastSlash + 1)
            } else if (path.volumeLetter != null && nameBytes.size == 2) {
                nameBytes = ByteString.EMPTY
            }
            // The suffix test ignores case, so "Foo.CLASS" counts as a class file, while an empty
            // name returns true.
            return !nameBytes.utf8().endsWith(".class", ignoreCase = true)
        }

        /**
         * 由照片标识与后缀生成基于名称的 UUID 缓存键
         */
        @JvmStatic
        fun buildCacheKey(identity: PhotoIdentity, suffix: String): String {
            val token = identity.connectionToken
            val storage = identity.storageId
            val handle = identity.objectHandle
            val epoch = identity.objectEpoch
            // Fields are joined in a fixed order with ':' between them, so the same identity and
            // suffix always give the same key, and one photo gets a different key for each suffix.
            val keyString = buildString {
                append(token)
                append(":")
                append(storage)
                append(":")
                append(handle)
                append(":")
                append(epoch)
                append(":")
                append(suffix)
            }
            val bytes = keyString.toByteArray(Charsets.UTF_8)
            // nameUUIDFromBytes gives a name-based version 3 UUID built with MD5, returned as the
            // 36-character hyphenated string.
            return UUID.nameUUIDFromBytes(bytes).toString()
        }

        /**
         * 把 FontFamily 中最匹配的字重 + 斜体的字体返回。
         *
         * @param family 字体家族
         * @param style  Typeface.BOLD=1, Typeface.ITALIC=2
         * @return 最佳匹配的 Font 对象
         */
        @JvmStatic
        fun pickFont(family: FontFamily, style: Int): Font {
            // Only the BOLD and ITALIC bits are read: style 3 targets weight 700 italic, and style
            // 0 targets weight 400 upright.
            val bold  = if (style and Typeface.BOLD   != 0) 700 else 400
            val italic = if (style and Typeface.ITALIC != 0) FontStyle.FONT_SLANT_ITALIC
                         else FontStyle.FONT_SLANT_UPRIGHT
            val target = FontStyle(bold, italic)
            // 用权重距离 + 斜体匹配做简单“分数”，最小即最佳
            var best = family.getFont(0)
            var bestScore = styleDistance(target, best.style)
            for (i in 1 until family.size) {
                val f = family.getFont(i)
                val s = styleDistance(target, f.style)
                // The strict comparison keeps the earlier font on a tie. With a target of 700
                // upright, a 400 upright font scores 3 and a 700 italic font scores 2, so the
                // italic one wins.
                if (s < bestScore) {
                    best = f; bestScore = s
                }
            }
            return best
        }

        @JvmStatic
        fun styleDistance(a: FontStyle, b: FontStyle): Int {
            // Integer division drops differences under 100, so 400 against 450 scores 0 and 400
            // against 700 scores 3. A slant mismatch adds 2, the same as a 200 weight gap.
            val wDiff = kotlin.math.abs(a.getWeight() - b.getWeight()) / 100
            val iDiff = if (a.getSlant() == b.getSlant()) 0 else 2
            return wDiff + iDiff
        }

        @JvmStatic
        fun deleteSpanRange(
            connection: InputConnection,
            text: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            // Negative lengths or missing text return false before anything changes.
            if (text == null || beforeLength < 0 || afterLength < 0) return false

            val selStart = Selection.getSelectionStart(text)
            val selEnd   = Selection.getSelectionEnd(text)
            // Only a collapsed cursor is handled; any selection, or no selection at all, returns
            // false.
            if (selStart == -1 || selEnd == -1 || selStart != selEnd) return false

            val start: Int
            val end  : Int

            if (inCodePoints) {
                // In code point mode a surrogate pair counts as one, and a broken pair on either
                // side makes the helpers return -1, which ends the call with false.
                start = calculateFinalStart(beforeLength, text, selStart)
                end   = calculateFinalEnd(afterLength, text, selEnd)
                if (start == -1 || end == -1) return false
            } else {
                // In char mode the range is clamped to the text, so a cursor at 3 with
                // beforeLength 5 starts at 0.
                start = max(selStart - beforeLength, 0)
                end   = min(selEnd + afterLength, text.length)
            }

            // 删除范围扩展到与其相交的所有 span 的边界后整体删除
            val spans = text.getSpans(start, end, EmojiSpan::class.java)
            // Only EmojiSpan spans matter: with none in range nothing is deleted and false is returned,
            // even when start < end.
            if (spans.isNullOrEmpty()) return false
            // The range grows to cover every intersecting span in full. Deleting 5..6 next to an
            // EmojiSpan at 4..6 removes 4..6, so no half emoji is left behind.
            var spanStart = start
            var spanEnd   = end
            for (span in spans) {
                val s = text.getSpanStart(span)
                val e = text.getSpanEnd(span)
                spanStart = min(s, spanStart)
                spanEnd   = max(e, spanEnd)
            }
            val finalStart = max(spanStart, 0)
            val finalEnd   = min(spanEnd, text.length)

            // The delete runs between beginBatchEdit and endBatchEdit on the connection, so it is
            // grouped as one batch edit.
            connection.beginBatchEdit()
            text.delete(finalStart, finalEnd)
            connection.endBatchEdit()
            return true
        }

        private fun calculateFinalStart(
            beforeLength: Int, text: Editable, selStart: Int
        ): Int {
            // Walks left from the cursor, counting a BMP char or a complete low-then-high
            // surrogate pair as one code point, and returns the index of the leftmost char
            // removed. A beforeLength of 0 returns selStart unchanged.
            var start = selStart
            val length = text.length

            // 保证 0 ≤ start ≤ length，否则直接返回非法索引
            if (start < 0 || length < start || beforeLength < 0) return -1   // 非法参数

            var currIdx  = start
            var firstIdx = start
            var count    = max(beforeLength, 0)
            var low      = false

            // For "a" followed by one surrogate pair (length 3), with cursor 3 and beforeLength 1:
            // index 2 is a low surrogate and index 1 its high surrogate, so the result is 1.
            while (count > 0) {
                // Running past index 0 while code points are still owed ends the walk at 0, unless
                // a low surrogate is still waiting for its high surrogate, which gives -1.
                currIdx--
                if (currIdx < 0) {
                    /*  如果低代理序列未能完整配对，认为删除非法 */
                    return if (low) -1 else 0
                }
                val currChar = text[currIdx]
                if (!low) {
                    if (!Character.isSurrogate(currChar)) {
                        // A high surrogate met first when walking left has no low surrogate after
                        // it inside the range, so it is treated as invalid.
                        count--; firstIdx = currIdx
                    } else if (Character.isHighSurrogate(currChar)) {
                        /* 落单的高代理—非法 */
                        return -1
                    } else {
                        /* 低代理起始 */
                        low = true
                    }
                } else {
                    // After a low surrogate, the next char to the left must be its high surrogate;
                    // anything else returns -1.
                    if (!Character.isHighSurrogate(currChar)) {
                        /* 未配对的低代理—非法 */
                        return -1
                    } else {
                        /* 代理对完成 */
                        count--
                        low = false
                        firstIdx = currIdx
                    }
                }
            }
            start = firstIdx
            return start
        }

        private fun calculateFinalEnd(
            afterLength: Int, text: Editable, selEnd: Int
        ): Int {
            // Walks right from the cursor and returns the index just past the last code point
            // removed. Unlike the start side, running out of text simply stops the walk.
            val length       = text.length
            var end          = selEnd   // 光标右端
            if (end < 0 || length < end) return -1   // 非法参数
            var codePointsToDelete = max(afterLength, 0)
            var pendingHigh  = false    // 尾端是否暂留高代理

            // For a surrogate pair followed by "b", with cursor 0 and afterLength 1: index 0 is a
            // high surrogate, so end becomes 1 and pendingHigh is set; index 1 is a low surrogate,
            // so end becomes 2 and the count reaches 0.
            while (codePointsToDelete > 0 && end < length) {
                val currChar = text[end]

                if (!pendingHigh) {
                    /* ---------- 会话外:普通 BMP 字符直接算一个码点 ---------- */
                    if (Character.isSurrogate(currChar)) {
                        // A low surrogate with no high surrogate before it is invalid.
                        if (Character.isLowSurrogate(currChar)) {
                            /*  出现了游离低代理，属非法序列 */
                            return -1
                        }
                        /*  合法高代理起始 */
                        end++
                        pendingHigh = true
                    } else {
                        end++; codePointsToDelete--
                    }
                } else {
                    /* ---------- 会话内:正在等待低代理 ---------- */
                    if (Character.isLowSurrogate(currChar)) {
                        /*  成功凑成一个码点 */
                        end++; codePointsToDelete--
                        pendingHigh = false
                    } else {
                        /*  高代理后跟的不是低代理，视为非法 */
                        return -1
                    }
                }
            }

            // The walk can stop at the end of the text right after a high surrogate, and that
            // unpaired high surrogate makes the result -1.
            end = if (pendingHigh) {
                /*  删到末尾仍落单高代理，非法 */
                return -1
            } else {
                /*  正常结束，结束索引=当前 end */
                end
            }

            return end
        }

        /**
         * Accepts only the exact strings "1" and "0", the form in which saveMetricsSnapshot writes
         * booleans. Null, "true" or " 1" throw.
         */
        @JvmStatic
        fun parseFlag(value: String?): Boolean = when (value) {
            "1" -> true
            "0" -> false
            else -> throw IllegalArgumentException("bad flag: $value")
        }

        @JvmStatic
        fun saveMetricsSnapshot(
            service: KeepAliveService,
            result: ExitReasonStore
        ) {
            // Booleans become "1" or "0" and a null pendingReason becomes "-", giving for example
            // "c=1;a=0;f=1;p=-;w=3".
            val c = if (result.connected) "1" else "0"
            val a = if (result.active) "1" else "0"
            val f = if (result.foreground) "1" else "0"
            val p = result.pendingReason ?: "-"
            val w = result.wakeCount

            val snapshot = "c=$c;a=$a;f=$f;p=$p;w=$w"

            // Mode 0 is private mode. apply() writes in the background and replaces any earlier
            // snapshot stored under the same key.
            service.getSharedPreferences("pipeline_metrics", 0)
                .edit()
                .putString("process_state_snapshot", snapshot)
                .apply()
        }

    }

    /**
     * This memory cache stores nothing: get always returns null, remove false, and set drops the bitmap.
     */
    override val keys: Set<MemoryCache.Key> get() = emptySet()

    override fun get(key: MemoryCache.Key): MemoryCache.Value? {
        return null
    }

    override fun trimMemory(level: Int) {}

    override fun remove(key: MemoryCache.Key): Boolean {
        return false
    }

    override fun set(key: MemoryCache.Key, bitmap: Bitmap, extras: Map<String, Any>, size: Int) {
    }

    override fun clearMemory() {}

    /**
     * Reports online on every call without reading any network state.
     */
    override val isOnline: Boolean get() = true
    /**
     * Every name gets the same no-op logger, so messages logged through this factory are dropped.
     */
    override fun getLogger(classPath: String): Logger {
        return NOPLogger.NOP_LOGGER
    }

    /**
     * Each call builds a new object: type 2 gets a SafeLoggingExecutor with its own new single-thread executor,
     * any other type a SchedulerConfig.
     */
    override fun get(): Any {
        return when (type) {
            2 -> SafeLoggingExecutor(Executors.newSingleThreadExecutor())
            else -> {
                // Type 10 is not 9, so this clock's now() returns System.currentTimeMillis().
                val clock = PipelineHelper(10)
                val slaConfigs = HashMap<CodecKey, ConfigValue>()
                val flags = Collections.emptySet<Flag>()
                if (flags == null) {
                    throw NullPointerException("Null flags")
                }
                // DEFAULT and HIGHEST share the empty flag set and differ only in the first value,
                // 30000 against 1000.
                slaConfigs[CodecKey.DEFAULT] = ConfigValue(
                    30000L,
                    86400000L,
                    flags
                )
                if (flags == null) {
                    throw NullPointerException("Null flags")
                }
                slaConfigs[CodecKey.HIGHEST] = ConfigValue(1000L, 86400000L, flags)
                if (flags == null) {
                    throw NullPointerException("Null flags")
                }
                // VERY_LOW gets an unmodifiable set holding NETWORK_UNMETERED and DEVICE_IDLE,
                // with 86400000 for both values.
                val backgroundFlags = Collections.unmodifiableSet(
                    HashSet(Arrays.asList(Flag.NETWORK_UNMETERED, Flag.DEVICE_IDLE))
                )
                if (backgroundFlags == null) {
                    throw NullPointerException("Null flags")
                }
                slaConfigs[CodecKey.VERY_LOW] = ConfigValue(86400000L, 86400000L, backgroundFlags)
                // Every CodecKey value needs an entry; adding a value without configuring it makes
                // this throw.
                if (slaConfigs.keys.size < CodecKey.values().size) {
                    throw IllegalStateException("Not all priorities have been configured")
                }
                HashMap<Any, Any>()
                SchedulerConfig(clock, slaConfigs)
            }
        }
    }


    override fun composeTemplate(
        backgroundBitmap: Bitmap,
        template: BoothTemplate,
        photos: Map<Int, Bitmap>
    ): Bitmap {
        val sourceWidth = backgroundBitmap.width
        val sourceHeight = backgroundBitmap.height
        // Only the longest side decides scaling: 6000x3000 becomes 4000x2000 at scale 0.667, while
        // 3000x2000 is kept as is.
        val dim = max(sourceWidth, sourceHeight)
        val output = if (dim <= 4000) {
        // 最长边不超过 4000px 时保持原尺寸
        PixelSize(sourceWidth, sourceHeight)
    } else {
        // 等比例缩放到最长边 4000px
        val scale = 4000f / dim
        // coerceAtLeast(1) keeps a very thin side from rounding to 0, which createBitmap would
        // reject.
        PixelSize(
            (sourceWidth  * scale).roundToInt().coerceAtLeast(1),
            (sourceHeight * scale).roundToInt().coerceAtLeast(1)
        )
    }
        // 创建最终合成画布
        val finalBitmap =
            Bitmap.createBitmap(output.width, output.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(finalBitmap)
        val paint = Paint(
            // 抗锯齿 + 位图过滤
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        // 绘制背景图（直接铺满画布）
        val srcRect = Rect(0, 0, backgroundBitmap.width, backgroundBitmap.height)
        val dstRect = Rect(0, 0, output.width, output.height)
        // The whole background is scaled into the canvas; the output keeps its aspect ratio up to
        // rounding, so nothing is visibly stretched.
        canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, paint)
        // 绘制每个照片框
        template.frames.forEach { frame ->
            val photo = photos[frame.index]
            // 跳过空槽位
            if (photo == null || photo.isRecycled) {
                // A missing or recycled photo is logged and skipped, leaving the background
                // visible in that frame. Frames are drawn in order, so a later frame covers an
                // earlier one where they overlap.
                FileLogger.w("TemplateImageComposer", "照片框 ${frame.index} 没有照片，跳过")
                return@forEach
            }
            // 计算目标区域（像素坐标）
            val rawRect = frame.rect
            // frame.rect is read as fractions of the output size: left 0.1 and width 0.5 on a
            // 4000px-wide output give left 400 and right 2400.
            val dst = PixelRect(
                left   = (rawRect.left   * output.width ).roundToInt(),
                top    = (rawRect.top    * output.height).roundToInt(),
                right  = ((rawRect.left   + rawRect.width ) * output.width ).roundToInt(),
                bottom = ((rawRect.top    + rawRect.height) * output.height).roundToInt()
            )

            // 计算原图的长宽比和目标框的长宽比
            val originalWidth = photo.width
            val originalHeight = photo.height
            // A frame that rounds to zero or negative width or height skips cropping and takes the
            // whole photo as its source; drawing into that empty destination leaves the canvas
            // unchanged.
            val dstWidth = dst.right - dst.left
            val dstHeight = dst.bottom - dst.top
            // 计算源矩形（居中裁剪）
            val src = if (originalWidth > 0 && originalHeight > 0 && dstWidth > 0 && dstHeight > 0) {
                // The source is cut to the frame's aspect ratio around its centre, so the photo
                // fills the frame without distortion.
                val originalAspect = originalWidth.toFloat() / originalHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight
                when {
                    // 原图比目标框更宽，需要左右裁剪
                    originalAspect > dstAspect -> {
                        // For a 4000x3000 photo in a 1000x1000 frame the photo is wider, so
                        // visibleWidth is 3000 and startX is 500, giving source columns 500..3500.
                        val visibleWidth =
                            (originalHeight * dstAspect).roundToInt().coerceIn(1, originalWidth)
                        val startX = (originalWidth - visibleWidth) / 2
                        PixelRect(startX, 0, startX + visibleWidth, originalHeight)
                    }
                    else -> {
                        // 原图比目标框更高，需要上下裁剪
                        val visibleHeight = (originalWidth / dstAspect).roundToInt()
                            .coerceIn(1, originalHeight)
                        // Equal aspect ratios land in this branch with visibleHeight equal to the
                        // full height, so nothing is cut. A 3000x4000 photo in a square frame
                        // keeps rows 500..3500.
                        val startY = (originalHeight - visibleHeight) / 2
                        PixelRect(0, startY, originalWidth, startY + visibleHeight)
                    }
                }
            } else {
                // 尺寸无效时取整张原图
                PixelRect(0, 0, originalWidth.coerceAtLeast(0), originalHeight.coerceAtLeast(0))
            }
            // 使用 source 绘制
            canvas.drawBitmap(
                photo,
                Rect(src.left, src.top, src.right, src.bottom),
                Rect(dst.left, dst.top, dst.right, dst.bottom),
                paint
            )
        }
        // Neither backgroundBitmap nor the photos are recycled here; the returned bitmap is new
        // and belongs to the caller.
        val templateId = template.id
        FileLogger.i(
            "TemplateImageComposer",
            "成片合成完成: ${output.width}x${output.height}, 模板 $templateId"
        )
        return finalBitmap
    }

    /**
     * type 为 9 时返回开机以来的时间（elapsedRealtime），否则返回墙钟时间
     */
    fun now(): Long = when (type) {
        9 -> SystemClock.elapsedRealtime()
        else -> System.currentTimeMillis()
    }

    /**
     * shutdown does nothing, so the instance stays usable afterwards.
     */
    override fun shutdown() {}
}

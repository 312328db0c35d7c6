/*
 * Stateless one-call helpers that chain short call sequences. Path helpers either append commands
 * to a caller's PathBuilder, in the order given, or start a fresh builder and return it.
 * Annotation and holder helpers create a new builder on every call, set one int and build. The
 * rest names JSON token types, sums sizes, appends to StringBuilders and rejects zero with
 * NullPointerException. Nothing is stored between calls, so order matters only inside the caller's
 * own builder.
 */
package app.util

import androidx.appcompat.widget.i0_2
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import com.google.android.gms.internal.mlkit_common.zzbc
import com.google.android.gms.internal.mlkit_vision_barcode.zzfa
import com.google.android.gms.internal.mlkit_vision_barcode.zzfe
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdn
import com.google.android.gms.internal.mlkit_vision_common.zzae
import com.google.android.gms.internal.mlkit_vision_common.zzai
import v4.BuiltValue

/**
 * 小型工具集合 / Misc small helpers.
 */
object MiscUtils {

    // ===== PathBuilder 小方法组合 (Compose vector path) =====

    /** close + moveTo + horizontalLineToRelative(dx) + verticalLineTo(y) */
    fun appendClosedLine(pb: PathBuilder, startX: Float, startY: Float, dx: Float, y2: Float) {
        // Closing first ends the current subpath. Starting at (0,0) with dx 10 and y2 5, the new
        // subpath runs to (10,0) and then to (10,5).
        pb.close(); pb.moveTo(startX, startY); pb.horizontalLineToRelative(dx); pb.verticalLineTo(y2)
    }

    /** Token 类型编号对应的名称。 */
    fun tokenTypeName(type: Int): String = when (type) {
        // Types are numbered from 1; 0, 11 or any other value gives the text "null", not a Kotlin
        // null.
        1 -> "BEGIN_ARRAY"; 2 -> "END_ARRAY"; 3 -> "BEGIN_OBJECT"; 4 -> "END_OBJECT"
        5 -> "NAME"; 6 -> "STRING"; 7 -> "NUMBER"; 8 -> "BOOLEAN"; 9 -> "NULL"; 10 -> "END_DOCUMENT"
        else -> "null"
    }

    /** zzdn.zzA(fieldNumber) 加上另外两个长度。 */
    fun sizeOf(fieldNumber: Int, payloadSize: Int, lengthDelimitedBytes: Int): Int =
        zzdn.zzA(fieldNumber) + payloadSize + lengthDelimitedBytes

    // ===== Compose Path 小方法组合 =====

    /** moveTo(x1,y0) + horizontalLineToRelative(dx) */
    fun pathHorizontalLine(x1: Float, y0: Float, dx: Float): PathBuilder =
        PathBuilder().apply { moveTo(x1, y0); horizontalLineToRelative(dx) }

    /** moveTo(x1,y0) + moveToRelative(dx, dy) */
    fun pathMoveRelative(x1: Float, y0: Float, dx: Float, dy: Float): PathBuilder =
        PathBuilder().apply { moveTo(x1, y0); moveToRelative(dx, dy) }

    // ===== 注解 / 持有器小工厂 =====

    /** zzay 构造 + zza(int) + zzb，得到 zzbc。 */
    fun buildIntAnnotation(value: Int): zzbc {
        // Each call uses its own builder, so the result depends only on value.
        val b = com.google.android.gms.internal.mlkit_common.zzay()
        b.zza(value)
        return b.zzb()
    }

    /** put + unmodifiableMap 复制 + zzay 构造（带值）；返回新 annotation。 */
    fun putAnnotationAndBuild(
        ann: zzbc, target: java.util.HashMap<Any, Any>,
        newValue: zzbc, newSrc: java.util.HashMap<Any, Any>, value: Int,
    ): zzbc {
        // HashMap.put replaces any earlier entry stored under the same annotation type.
        target.put(ann.annotationType(), newValue)
        java.util.Collections.unmodifiableMap(java.util.HashMap(newSrc))
        // The returned value is built from value alone, independent of ann, target and newSrc.
        val b = com.google.android.gms.internal.mlkit_common.zzay(); b.zza(value)
        return b.zzb()
    }

    /** zzfa 构造 + zza(int) + zzb，得到 zzfe。 */
    fun buildFieldAnnotation(value: Int): zzfe {
        // Same pattern as buildIntAnnotation, with zzfa building a zzfe.
        val b = zzfa()
        b.zza(value)
        return b.zzb()
    }

    /** put + 复制 + zzfa 构造；返回新 zzfe。 */
    fun putFieldAnnotationAndBuild(
        ann: zzfe, target: java.util.HashMap<Any, Any>,
        newValue: zzfe, newSrc: java.util.HashMap<Any, Any>, value: Int,
    ): zzfe {
        // Any earlier entry under this annotation type is overwritten in target.
        target.put(ann.annotationType(), newValue)
        java.util.Collections.unmodifiableMap(java.util.HashMap(newSrc))
        val b = zzfa(); b.zza(value)
        return b.zzb()
    }

    /** zzae + zza(int) + zzb 包成 zzai (int 持有器)。 */
    fun buildIntHolder(value: Int): zzai {
        // A fresh builder per call, so holders never share state.
        val b = zzae()
        b.zza(value)
        return b.zzb()
    }

    /** StringBuilder 3 段拼接：s1 + s2 + s3。 */
    fun concat3(s1: String, s2: String, s3: String): StringBuilder =
        StringBuilder(s1).append(s2).append(s3)

    // ===== 复合 Path 助手 =====

    /** horizontalLineToRelative(width) + close()，返回 nodes */
    fun pathCloseNodes(pb: PathBuilder, width: Float): List<PathNode> {
        // pb.nodes holds every command added to pb so far, including the caller's earlier ones,
        // not only these two.
        pb.horizontalLineToRelative(width); pb.close(); return pb.nodes
    }

    /** lineTo + lineTo + close，返回 nodes */
    fun pathLinesClose(pb: PathBuilder, x1: Float, y1: Float, x2: Float, y2: Float): List<PathNode> {
        // Two lines, then close draws back to the subpath's start: from (0,0) via (4,0) and (4,3)
        // a triangle results.
        pb.lineTo(x1, y1); pb.lineTo(x2, y2); pb.close(); return pb.nodes
    }

    /** HashMap → unmodifiableMap 拷贝；同 Java `Collections.unmodifiableMap(new HashMap(map))`。 */
    fun unmodifiableCopy(map: java.util.HashMap<Any, Any>): Map<Any, Any> =
        java.util.Collections.unmodifiableMap(java.util.HashMap(map))

    /** zzay 构造 + zza(int)，交给 token.z，返回 token.q()。 */
    fun buildIntInto(value: Int, token: i0_2): BuiltValue {
        // The built value is handed to token.z before token.q is called, and this order is kept
        // here.
        val b = com.google.android.gms.internal.mlkit_common.zzay()
        b.zza(value)
        token.z(b.zzb())
        return token.q()
    }

    /** requireNonNull 风格：value == 0 则 throw NullPointerException()。 */
    fun requireNonZero(value: Int) {
        // Zero counts as missing; any other value, negatives included, returns normally.
        if (value == 0) throw NullPointerException()
    }

    /** requireNonNull 带消息：value == 0 则 throw NullPointerException(msg)。 */
    fun requireNonZeroMessage(value: Int, msg: String) {
        // Same check as requireNonZero, with msg as the exception message.
        if (value == 0) throw NullPointerException(msg)
    }

    /** close + moveTo(x1,y0) + horizontalLineToRelative(dx) */
    fun pathCloseMoveHorizontal(pb: PathBuilder, x1: Float, y0: Float, dx: Float) {
        // Like appendClosedLine without the final vertical segment.
        pb.close(); pb.moveTo(x1, y0); pb.horizontalLineToRelative(dx)
    }

    /** lineTo(x1,y0) + verticalLineToRelative(dy) + horizontalLineToRelative(dx)：折线 3 段（无 close）。 */
    fun pathLineVertical(pb: PathBuilder, x1: Float, y0: Float, dy: Float, dx: Float) {
        // The path is left open. From x1 2, y0 3, dy 4, dx 5 the points are (2,3), (2,7), (7,7).
        pb.lineTo(x1, y0); pb.verticalLineToRelative(dy); pb.horizontalLineToRelative(dx)
    }

    /** put(type,value) + 复制 (zzbc)。 */
    fun putAnnotation(
        ann: zzbc, target: java.util.HashMap<Any, Any>,
        newValue: zzbc, newSrc: java.util.HashMap<Any, Any>,
    ) {
        target.put(ann.annotationType(), newValue)
        java.util.Collections.unmodifiableMap(java.util.HashMap(newSrc))
    }

    /** put(type,value) + 复制 (zzfe)。 */
    fun putFieldAnnotation(
        ann: zzfe, target: java.util.HashMap<Any, Any>,
        newValue: zzfe, newSrc: java.util.HashMap<Any, Any>,
    ) {
        target.put(ann.annotationType(), newValue)
        java.util.Collections.unmodifiableMap(java.util.HashMap(newSrc))
    }

    /** StringBuilder 4 段：append(Int) + append(String) + append(Int) + append(String)。 */
    fun appendFourParts(
        sb: StringBuilder, type: Int, lt: String, thr: Int, gt: String,
    ) {
        // Numbers go in as decimal text: 3, "<", 10, ">" yields "3<10>".
        sb.append(type); sb.append(lt); sb.append(thr); sb.append(gt)
    }

    /** StringBuilder 3 段：append(String) + append(Long) + append(String)。 */
    fun appendLongParts(
        sb: StringBuilder, gte: String, mtu: Long, dot: String,
    ) {
        // The Long is appended as decimal text between the two strings.
        sb.append(gte); sb.append(mtu); sb.append(dot)
    }

    /** moveTo(x0,y0) + verticalLineToRelative(height)：单条 V 线段 PathBuilder 工厂。 */
    fun pathVerticalLine(x0: Float, y0: Float, height: Float): PathBuilder =
        PathBuilder().apply { moveTo(x0, y0); verticalLineToRelative(height) }

    /** moveTo(x0,y0) + lineTo(x1,y1)：单段折线 PathBuilder 工厂。 */
    fun pathLineTo(x0: Float, y0: Float, x1: Float, y1: Float): PathBuilder =
        PathBuilder().apply { moveTo(x0, y0); lineTo(x1, y1) }

    /** zzfa 构造 + zza(int)，交给 token.z，返回 token.q()。 */
    fun buildFieldHolder(value: Int, token: i0_2): BuiltValue {
        // Same order as buildIntInto, with a zzfa builder in place of zzay.
        val b = zzfa()
        b.zza(value)
        token.z(b.zzb())
        return token.q()
    }

    /** horizontalLineTo + verticalLineToRelative(dy) + horizontalLineToRelative(dx)：H/V/H 三段。 */
    fun pathHorizontalVertical(pb: PathBuilder, x1: Float, dy: Float, dx: Float) {
        // The first segment is absolute in x and keeps the current y; the next two are relative to
        // where it ends.
        pb.horizontalLineTo(x1); pb.verticalLineToRelative(dy); pb.horizontalLineToRelative(dx)
    }

    /** horizontalLineToRelative(x1) + verticalLineToRelative(dy) + horizontalLineToRelative(dx) + verticalLineToRelative(y2)：4 段 H/V 边。 */
    fun pathFourSegments(pb: PathBuilder, x1: Float, dy: Float, dx: Float, y2: Float) {
        // From (0,0) with x1 4, dy 2, dx -4, y2 -2 the points are (4,0), (4,2), (0,2), (0,0),
        // which ends at the start without close.
        pb.horizontalLineToRelative(x1); pb.verticalLineToRelative(dy)
        pb.horizontalLineToRelative(dx); pb.verticalLineToRelative(y2)
    }
}

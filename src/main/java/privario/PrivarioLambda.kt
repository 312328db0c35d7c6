/*
 * Implements one single-argument function whose body is picked by the arity given at construction.
 * invoke casts its argument to the type that branch expects and throws ClassCastException on a
 * mismatch. The branches format numbers and bytes as hex, read fields of camera, gallery, MTP
 * property and object records, serialize JSON, and redact regex matches. Other branches sync a
 * file stream, log, or set image semantics, and several branches only cast and return Unit.
 */
package privario

import app.camera.session.ObjectInfo
import app.camera2.CameraGalleryItem
import app.camera2.CameraPhotoDescriptor
import app.ui.state.UiState
import app.photo.util.JsonValues
import app.camera.sony.MtpProperty
import app.camera.sony.SliceContinuousLines
import app.camera.sony.SonyExtendedInfoDiagnostics
import com.example.paimalink.util.FileLogger
import com.google.gson.JsonElement
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

// Shared single-argument lambda bodies, selected by [arity].
class PrivarioLambda(val arity: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (arity) {
            0 -> (p1 as app.booth.BoothTemplate).id
            1 -> {
                p1 as Boolean
                Unit
            }
            // Pads to at least four uppercase hex digits, so 255 gives 0x00FF, while larger values
            // keep all their digits.
            2 -> "0x" + String.format("%04X", p1 as Int)
            3 -> "0x" + String.format("%04X", p1 as Int)
            4 -> (p1 as MtpProperty).code == 0xDC07
            5 -> (p1 as MtpProperty).value
            6 -> {
                p1 as Placeable.PlacementScope
                Unit
            }
            7 -> p1 as UiState
            8 -> {
                p1 as CameraPhotoDescriptor
                Unit
            }
            9 -> ((p1 as CameraGalleryItem).verifiedBufferKey == null)
            10 -> (p1 as CameraGalleryItem).descriptor
            11 -> (p1 as CameraPhotoDescriptor).key
            // Masks the byte to 0..255 before formatting, so -1 becomes FF. Locale.ROOT keeps the
            // output independent of the device locale.
            12 -> String.format(Locale.ROOT, "%02X", (p1 as Byte).toInt() and 255)
            13 -> {
                val t = p1 as StackTraceElement
                "${t.className}.${t.methodName}"
            }
            14 -> {
                p1 as FileOutputStream
                // Flushes the descriptor's buffered data to the device. Throws SyncFailedException
                // if the system cannot do this.
                p1.fd.sync()
                Unit
            }
            15 -> JsonValues.serialize(p1 as JsonElement)
            16 -> {
                // Builds one JSON object member as a quoted key, a colon, and the serialized
                // value. The key must be a String and the value a JsonElement.
                val (k, v) = p1 as Map.Entry<*, *>
                val key = k as String
                val value = v as JsonElement
                JsonValues.quoteString(key) + ":" + JsonValues.serialize(value)
            }
            17 -> {
                // Keeps capture group 1 and puts a space and the marker in place of the rest of
                // the match. The regex must define at least one group.
                val m = p1 as MatchResult
                (m.groupValues[1] + " [REDACTED]")
            }
            18 -> {
                val m = p1 as MatchResult
                (m.groupValues[1] + "[REDACTED]")
            }
            19 -> {
                val m = p1 as MatchResult
                (m.groupValues[1] + "[REDACTED]")
            }
            20 -> {
                val msg = p1 as String
                FileLogger.d("NikonCameraManager", msg)
                Unit
            }
            21 -> (p1 as ObjectInfo).name
            // Only the Function2 interface is checked by this cast; its type arguments are not.
            22 -> SliceContinuousLines(p1 as Function2<Any, Any, Any>)
            23 -> {
                val d = p1 as SonyExtendedInfoDiagnostics
                "${d.stage}:schema=${d.schemaValue},counts=${d.firstCodeCount}/${d.secondCodeCount},ignored=${d.ignoredCodeCount},sha256=${d.payloadSha256}"
            }
            24 -> "0x" + String.format("%04X", p1 as Int)
            25 -> {
                // Lowercase hex with no padding, so 255 gives 0xff.
                val n = p1 as Long
                "0x" + n.toString(16)
            }
            26 -> {
                // Ignores the string and returns a new counter starting at 0.
                p1 as String
                AtomicLong()
            }
            27 -> String.format("%02X", p1 as Byte)
            28 -> {
                p1 as SemanticsPropertyReceiver
                // Gives accessibility services a description and the Image role for this node.
                p1.contentDescription = "照片预览"
                p1.role = Role.Image
                Unit
            }
            else -> {
                // Any arity outside 0..28 only casts to PlacementScope and returns Unit.
                p1 as Placeable.PlacementScope
                Unit
            }
        }
    }
}

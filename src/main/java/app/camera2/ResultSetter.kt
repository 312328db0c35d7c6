package app.camera2

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

/** Stores the value it is called with in [ref]; [kind] selects the expected value type. */
internal class ResultSetter(
    private val ref: Ref.ObjectRef<Any?>,
    private val kind: Int,
) : (Any?) -> Unit {
    /**
     * A value of the wrong type, or null, fails the cast and throws. Any kind outside 0 to 3
     * expects a Bitmap.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> ref.element = value as CameraPhotoDescriptor
            1 -> ref.element = value as Int
            2 -> ref.element = value as Int
            3 -> ref.element = value as ByteArray
            else -> ref.element = value as Bitmap
        }
    }
}

/*
 * Predicate that passes a photo only if it and the key are non-null, the session still reports
 * that key and capture time as current, the photo is a JPEG, and it matches any previous photo's
 * request.
 */
package app.camera

import app.camera.session.LumixCameraSession
import app.transfer3.PtpUtils
import kotlin.jvm.internal.Ref

class CandidateFilter(
    val store: UsbCameraSession,
    val key: LumixCameraSession?,
    val capturedAtSec: Long,
    val previous: Ref.ObjectRef<PhotoInfo?>,
) : (PhotoInfo?) -> Boolean {
    override fun invoke(photo: PhotoInfo?): Boolean {
        return photo != null && key != null && store.isCurrent(key, capturedAtSec) && PtpUtils.isJpegObject(photo) && (previous.element == null || UsbCameraSession.sameRequest(
            previous.element,
            photo
        ))
    }
}

/*
 * Immutable page of photo descriptors, with a cursor for the next page.
 */
package app.camera2

import java.util.ArrayList

data class CameraPhotoPage(
    val photos: ArrayList<CameraPhotoDescriptor>,
    val nextCursor: CameraPageCursor?,
    val hasMore: Boolean
)

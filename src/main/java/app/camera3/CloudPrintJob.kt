/*
 * Runs one of five upload or render steps, chosen by kind. Its inputs come from four untyped slots
 * whose meaning depends on that kind. Kinds 0 to 2 hand bytes or a file path to a gallery upload,
 * and kind 3 draws overlays onto a bitmap. Any other kind walks a batch of photos and marks the
 * ones that qualify for auto-upload. Each slot is cast only when used, so passing the wrong types
 * for a kind fails with a ClassCastException at run time.
 */
package app.camera3

import android.graphics.Bitmap
import booth.RenderSpec
import data.GalleryRepository
import gallery.GalleryInfo
import gallery.Photo
import gallery.PhotoTimes
import gallery.UploadOptions
import gallery.photoKey
import gallery.uploadName
import kotlinx.coroutines.CancellationException
import render.FrameProcessor
import ui.UsbUiState

class CloudPrintJob(
    private val owner: Any?,
    private val input: Any?,
    private val config: Any?,
    private val payload: Any?,
    private val kind: Int
) {
    suspend fun invokeSuspend(): Any? {
        return when (kind) {
            0 -> {
                val repository = (owner as CloudUploader).galleryRepository
                // A null key fails here with IllegalArgumentException, before any upload starts.
                val key = requireNotNull(input as String?)
                repository.uploadToGallery(key, (config as GalleryInfo).id, payload as ByteArray)
            }
            1 -> (owner as GalleryRepository).uploadBytes(input as String, config as UploadOptions, payload as ByteArray)
            2 -> (owner as GalleryRepository).uploadFile(input as String, config as UploadOptions, payload as String, null)
            3 -> {
                val bitmap = owner as Bitmap?
                if (bitmap != null) {
                    val processor = input as FrameProcessor
                    val spec = config as RenderSpec
                    val overlays = payload as Map<*, *>
                    // Cancellation is rethrown so the caller's scope still stops. Any other render
                    // failure yields null, the same as a missing bitmap.
                    val rendered: Any? = try {
                        processor.pipeline.renderer.render(bitmap, spec.layout, overlays)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    rendered as Bitmap?
                } else {
                    null
                }
            }
            else -> {
                val photos = owner as ArrayList<*>
                val state = input as AutoUploadState
                val uiState = config as UsbUiState
                val repository = payload as GalleryRepository
                for (item in photos) {
                    val photo = item as Photo
                    // Stop once the device session this batch belongs to is gone
                    if (state.sessionId != 0L) {
                        val device = uiState.activeDevice
                        if (device == null || device.sessionId != state.sessionId) {
                            // Returning here ends the whole batch, not just this photo, and photos
                            // already marked stay marked. A sessionId of 0 skips this check
                            // entirely.
                            return Unit
                        }
                    }
                    val selected = state.selectedByKey
                    // Only photos of this session qualify. A photo with a sourceUri needs an
                    // explicit selection. One without a sourceUri qualifies when it is selected,
                    // matched by findMatch, or tracked and changed.
                    val name = if (photo.belongsToSession(state.sessionId)) {
                        if (photo.sourceUri != null) {
                            if (selected.containsKey(photoKey(photo))) uploadName(photo) else null
                        } else if (selected.containsKey(photoKey(photo))) {
                            uploadName(photo)
                        } else if (state.findMatch(photo) != null) {
                            uploadName(photo)
                        } else if (state.trackedById.containsKey(photo.id)) {
                            // A tracked photo with no recorded lastModified counts as changed and
                            // is uploaded. With one recorded, it goes only if PhotoTimes reports a
                            // change since then.
                            val lastModified = state.lastModifiedById[photo.id]
                            val changed = if (lastModified != null) {
                                PhotoTimes.isChangedSince(photo.modifiedAt, lastModified)
                            } else {
                                true
                            }
                            if (changed) uploadName(photo) else null
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    if (name != null) {
                        // Each qualifying photo is marked by its mediaId under the name uploadName
                        // gave it.
                        repository.markForUpload(photo.mediaId, name)
                    }
                }
                Unit
            }
        }
    }
}

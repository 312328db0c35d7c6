package app.camera3

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoUploaderTest {
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0, 0, 0, 0)

    // A queued cloud photo goes up under the name its bytes call for, with its copy count kept.
    @Test fun uploadsUnderSniffedNameWithCopies() = runBlocking {
        val sent = mutableListOf<String>()
        PhotoUploader { _, name -> sent += name; UploadSuccess }.uploadPhoto(png, "IMG_1.jpg_____02")
        PhotoUploader { _, name -> sent += name; UploadSuccess }.uploadPhoto(png, "IMG_2")
        assertEquals(listOf("IMG_1.png_____02", "IMG_2.png_____01"), sent)
    }

    // A lost phone binding ends the upload with code 401; a refused photo with the cloud's code.
    @Test fun reportsLostBindingAndRejection() {
        val lost = assertThrows(PhotoUploadApiException::class.java) {
            runBlocking { PhotoUploader { _, _ -> UploadUnauthorized }.uploadPhoto(png, "a.png") }
        }
        assertEquals(401, lost.code)
        val refused = assertThrows(PhotoUploadApiException::class.java) {
            runBlocking { PhotoUploader { _, _ -> UploadRejected(413) }.uploadPhoto(png, "a.png") }
        }
        assertEquals(413, refused.code)
    }
}

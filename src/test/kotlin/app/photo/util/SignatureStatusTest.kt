package app.photo.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The start logs PhotoUtils.getSignatureStatus against R.string.trusted_release_signers_sha256.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignatureStatusTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val a = "AB".repeat(32)
    private val b = "CD".repeat(32)

    @Test
    fun aDebugBuildSkipsTheCheck() {
        assertEquals(SignatureStatus.DEBUG, PhotoUtils.getSignatureStatus(app, "not a hash", true))
        assertEquals(SignatureStatus.UNAVAILABLE, PhotoUtils.getSignatureStatus(app, "not a hash", false))
    }

    @Test
    fun aSignerMatchesOnlyItsOwnGroupOrARotatedOne() {
        assertEquals(SignatureStatus.MISMATCH, PhotoUtils.matchSignatures(setOf(a), emptySet(), false, setOf(setOf(b))))
        assertEquals(SignatureStatus.MATCH, PhotoUtils.matchSignatures(setOf(a), setOf(b, a), false, setOf(setOf(b))))
        assertEquals(SignatureStatus.MISMATCH, PhotoUtils.matchSignatures(setOf(a, b), emptySet(), true, setOf(setOf(a))))
    }
}

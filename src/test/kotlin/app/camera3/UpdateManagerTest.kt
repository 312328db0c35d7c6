package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.download.DownloadComplete
import com.example.paimalink.util.FileLogger
import app.download.DownloadError
import app.download.UpdateReady
import android.content.Intent
import app.camera.LambdaDispatcher
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UpdateServer

// MyApplication can't come into the build yet (its start-up log needs PhotoUtils), so the plain Application hosts this test.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var manager: UpdateManager
    private lateinit var server: UpdateServer
    private val apk = ByteArray(50_000) { (it * 31).toByte() }

    @Before
    fun setUp() {
        stubs.CloudServer.shared() // the cloud client is built once: point it here first
        FileLogger.initialize(context) // MyApplication's job while it can't come in
        manager = UpdateManager(context)
        // The stand-in listens where the asset's versionCheckUrl points (127.0.0.1).
        val checkUrl = URI(manager.currentConfig!!.versionCheckUrl)
        assertEquals("127.0.0.1", checkUrl.host)
        server = UpdateServer(checkUrl.port, checkUrl.path)
        server.apk = apk
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun checkShowsNewerVersion() = runBlocking {
        server.versionName = "2.0.0"
        server.versionCode = manager.currentConfig!!.versionCode + 1
        val state = manager.checkForUpdate()
        assertTrue(state is UpdateReady)
        assertEquals("2.0.0", (state as UpdateReady).info.versionName)
        assertEquals(state, manager.checkStateFlow.value)
        assertEquals("paimalink-android", server.checks.single()["appKey"])
    }

    @Test
    fun sameVersionIsNoUpdate() = runBlocking {
        server.versionCode = manager.currentConfig!!.versionCode
        assertFalse(manager.checkForUpdate() is UpdateReady)
    }

    @Test
    fun downloadWithMatchingMd5() = runBlocking {
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        val state = manager.startDownload(server.downloadUrl, md5)
        val file = File((state as DownloadComplete).label)
        assertEquals("paimalink_update.apk", file.name)
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun md5MismatchDeletesFile() = runBlocking {
        val state = manager.startDownload(server.downloadUrl, "0".repeat(32))
        assertTrue(state is DownloadError)
        assertFalse(File(context.getExternalFilesDir(null), "downloads/paimalink_update.apk").exists())
    }

    @Test
    fun installStartsPackageInstallerThroughFileProvider() = runBlocking {
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        val state = manager.startDownload(server.downloadUrl, md5) as DownloadComplete
        // "立即安装" hands the downloaded path to LambdaDispatcher kind 23.
        LambdaDispatcher(manager, 23).invoke(state.label)
        val intent = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.example.paimalink.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

package com.example.paimalink

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.camera3.UpdateManager
import app.download.Idle
import java.io.File
import java.net.URI
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CloudServer
import stubs.UpdateServer

/** From the start: the launch check, the "检查更新" button, "立即更新" with its MD5 check, and the install. */
@RunWith(RobolectricTestRunner::class)
class MainScreenUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    private val apk = ByteArray(40_000) { (it * 13).toByte() }
    private lateinit var server: UpdateServer
    private var currentCode = 0

    @Before
    fun setUp() {
        CloudServer.shared()
        // A fresh process: the update manager is built again from this start's application,
        UpdateManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // and FileProvider reads its roots (this start's external files dir) again.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val config = UpdateManager.getInstance(app).currentConfig!!
        currentCode = config.versionCode
        val checkUrl = URI(config.versionCheckUrl) // update_config.json points it at 127.0.0.1
        server = UpdateServer(checkUrl.port, checkUrl.path).also { it.apk = apk }
    }

    @After
    fun tearDown() = server.close()

    private fun waitForText(text: String) = ScreenReader.waitFor("\"$text\"") { ScreenReader.texts().any { it.startsWith(text) } }

    /** Starts the main screen with a newer version on the server, and opens the update dialog the launch check found. */
    private fun openUpdateDialogFromLaunch() {
        server.versionName = "2.0.0"
        server.versionCode = currentCode + 1
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForText("发现新版本")
        ScreenReader.click("发现新版本")
    }

    private val apkFile get() = File(app.getExternalFilesDir(null), "downloads/paimalink_update.apk")

    @Test
    fun launchCheckFindsTheNewerVersionAndTheButtonShowsIt() {
        openUpdateDialogFromLaunch()
        assertEquals(1, server.checks.size)
        assertTrue(ScreenReader.texts().contains("最新版本: 2.0.0"))
        assertTrue(ScreenReader.texts().contains("立即更新"))
    }

    @Test
    fun checkButtonShowsTheCheckingDialogThenTheNewVersion() {
        server.versionCode = currentCode
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ScreenReader.waitFor("the launch check") { server.checks.size == 1 && UpdateManager.getInstance(app).checkStateFlow.value is Idle }
        assertTrue(ScreenReader.texts().contains("检查更新"))
        server.versionName = "2.1.0"
        server.versionCode = currentCode + 1
        server.holdChecks = CountDownLatch(1)
        var shown = emptyList<String>()
        // While the server holds the check, the main looper draws the checking dialog's spinner without end:
        // read the screen from a task on it, then let the server answer.
        thread {
            while (server.checks.size < 2) Thread.sleep(10)
            Handler(Looper.getMainLooper()).postDelayed({ shown = ScreenReader.texts(); server.holdChecks!!.countDown() }, 200)
        }
        ScreenReader.click("检查更新")
        assertTrue(shown.toString(), shown.contains("正在检查更新..."))
        waitForText("最新版本: 2.1.0")
        assertEquals(2, server.checks.size)
    }

    @Test
    fun updateNowDownloadsTheApkWithItsMd5AndInstallStartsTheInstaller() {
        openUpdateDialogFromLaunch()
        ScreenReader.click("立即更新")
        waitForText("立即安装")
        assertArrayEquals(apk, apkFile.readBytes())
        ScreenReader.click("立即安装")
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anMd5MismatchDeletesTheFileAndShowsTheError() {
        openUpdateDialogFromLaunch()
        server.apk = apk.copyOf().also { it[100] = (it[100] + 1).toByte() } // served bytes no longer match the checked MD5
        ScreenReader.click("立即更新")
        waitForText("下载失败")
        assertFalse(apkFile.exists())
        assertTrue(ScreenReader.texts().contains("立即更新"))
    }
}

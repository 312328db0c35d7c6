package com.example.paimalink

import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import app.camera3.CameraFeatureRecorder
import app.camera3.DeviceReportManager
import app.photo.util.EarlyCrashRecorder
import app.photo.util.EnhancedCrashHandler
import com.example.paimalink.models.SupportType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.CloudServer

/** From the start: the phone and camera reports, the log dialog's upload, and crash reports at the next start. */
@RunWith(RobolectricTestRunner::class)
class MainScreenCloudTest {
    private val server = CloudServer.shared()
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()

    private fun startMainScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { ScreenReader.idle(Duration.ofSeconds(1)) }

    @Test
    fun startReportsThePhoneAndEachCameraItHasMet() {
        DeviceReportManager.instance = null // this process's first start
        CameraFeatureRecorder.getInstance(app).recordCameraFeatures("Z6II", "Z 6II", "Nikon", "1.50", supportFtp = SupportType.NO)
        val phones = server.phoneReports.size
        startMainScreen()
        ScreenReader.waitFor("the camera report") { server.cameraReports.any { it["model_code"].asString == "Z6II" } }
        assertTrue(server.phoneReports.size > phones)
        assertEquals(Build.MODEL, server.phoneReports.last()["model_code"].asString)
        assertEquals(Build.VERSION.RELEASE, server.phoneReports.last()["os_version"].asString)
        val camera = server.cameraReports.last { it["model_code"].asString == "Z6II" }
        assertEquals("Nikon", camera["model_brand"].asString)
        assertEquals("1.50", camera["firmware_version"].asString)
    }

    /** Opens the log dialog from the main screen, enters the user name and confirms; returns the date it sent. */
    private fun uploadLogsAs(user: String): String {
        startMainScreen()
        ScreenReader.click("上传日志")
        val field = ScreenReader.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(user))
        ScreenReader.idle()
        val date = ScreenReader.texts().first { Regex("""\d{4}-\d{2}-\d{2}""").matches(it) } // the newest day, preselected
        ScreenReader.click("上传")
        return date
    }

    @Test
    fun logDialogZipsTheDaysLogsWithTheReportsAndUploadsThem() {
        val before = server.logUploads.size
        val date = uploadLogsAs("carol")
        ScreenReader.waitFor("the log upload's result") { ScreenReader.texts().any { it.startsWith("上传成功") } }
        assertEquals(before + 1, server.logUploads.size)
        val upload = server.logUploads.last()
        assertEquals("carol", upload.fields["username"])
        assertEquals("Android ${Build.VERSION.RELEASE}", upload.fields["app_system"])
        assertEquals("carol_${date}_logs.zip", upload.fileName)
        assertEquals(setOf("logs/paimalink_$date.log", "phone_info.txt", "camera_info.txt", "app_settings.txt", "README.txt"),
            upload.zipEntries.keys)
        assertTrue(String(upload.zipEntries["logs/paimalink_$date.log"]!!).contains("日志按钮被点击"))
        assertTrue(String(upload.zipEntries["phone_info.txt"]!!).contains("型号: ${Build.MODEL}"))
        assertTrue(String(upload.zipEntries["README.txt"]!!).contains("用户名: carol"))
    }

    @Test
    fun aRefusedLogUploadShowsTheErrorInTheDialog() {
        server.logUploadStatus = 503
        try {
            val before = server.logUploads.size
            uploadLogsAs("dave")
            ScreenReader.waitFor("the refusal") { ScreenReader.texts().any { it.startsWith("上传失败") } }
            assertTrue(ScreenReader.texts().toString(), ScreenReader.texts().any { it.contains("HTTP 503") })
            assertEquals(before, server.logUploads.size)
        } finally {
            server.logUploadStatus = 200
        }
    }

    @Test
    fun aSavedCrashReportIsUploadedAtTheNextStart() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        EnhancedCrashHandler(app).uncaughtException(Thread.currentThread(), IllegalStateException("crash before restart"))
        // The next start of the process: MyApplication installs a new handler, which uploads what was saved.
        EnhancedCrashHandler.instance = null
        EarlyCrashRecorder.installed = null
        app.onCreate()
        ScreenReader.waitFor("the crash report upload") {
            server.logUploads.any { u -> u.zipEntries.values.any { String(it).contains("crash before restart") } }
        }
    }
}

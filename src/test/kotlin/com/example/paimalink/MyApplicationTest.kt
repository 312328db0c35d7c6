package com.example.paimalink

import androidx.test.core.app.ApplicationProvider
import app.photo.util.EarlyCrashRecorder
import app.photo.util.EnhancedCrashHandler
import com.example.paimalink.util.FileLogger
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
    @Test
    fun onCreateInstallsCrashCaptureAndLogsToItsEnd() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        // a fresh process start: no handler from an earlier test's application
        EnhancedCrashHandler.instance = null
        EarlyCrashRecorder.installed = null
        app.onCreate()

        assertSame(app, MyApplication.instance)
        val handler = EnhancedCrashHandler.instance
        assertNotNull(handler)
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
        assertTrue(EarlyCrashRecorder.installed!!.disabled)
        assertTrue(FileLogger.flushBlocking())
        val log = File(app.filesDir, "logs").listFiles().orEmpty().joinToString("") { it.readText() }
        assertTrue(log.contains("增强版崩溃捕获系统已初始化"))
        assertTrue(log.contains("应用初始化完成"))
    }
}

package com.example.paimalink

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.example.paimalink.service.KeepAliveService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.lifecycle.ViewModelProvider
import transfer.TransferViewModel
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.CloudServer
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest
import stubs.SubscriptionSource

/** The transfer screen opened from its intent, its destination, bottom-panel tabs, settings and dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class TransferScreenTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val transferPrefs get() = app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)

    @Before
    fun freshUiDispatcher() {
        CloudServer.shared()
        ScreenReader.freshUiDispatcher()
    }

    @After
    fun reset() {
        CameraScreens.finish()
        SubscriptionSource.setPro(false)
    }

    private fun intent(vararg extras: Pair<String, String>) =
        Intent(app, TransferActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    private var screen: TransferActivity? = null

    private fun open(intent: Intent): ActivityController<TransferActivity> =
        Robolectric.buildActivity(TransferActivity::class.java, intent).setup().also { screen = it.get(); ScreenReader.idle(Duration.ofSeconds(2)) }

    private fun close(controller: ActivityController<TransferActivity>) {
        controller.get().finish()
        controller.pause().stop().destroy()
        ScreenReader.idle()
    }

    private fun click(text: String) {
        ScreenReader.click(text)
    }

    /** The bottom panel's tab dots, left to right (small clickable nodes with no text). */
    private fun tabDots() = ScreenReader.nodes()
        .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.size.width in 1..11 && it.size.height in 1..11 }
        .sortedBy { it.boundsInRoot.left }

    private fun selectTab(index: Int) {
        tabDots()[index].config[SemanticsActions.OnClick].action!!.invoke()
        ScreenReader.idle()
    }

    /** Where the screen sends photos: the cloud album its status card shows, else the PC its connection monitor reaches. */
    private fun destinationShown(): String? {
        // The screen makes its view model on first composing it, which a loaded machine may not have reached yet.
        ScreenReader.waitFor("the screen's view model") { screen!!.viewModelStore.keys().any { it.endsWith(TransferViewModel::class.java.name) } }
        return ScreenReader.texts().firstOrNull { it.startsWith("云相册:") }
            ?: ViewModelProvider(screen!!)[TransferViewModel::class.java].pcConnection?.serverAddress
    }

    @Test
    fun opensOnTheServerIpKeepsTheScreenOnStartsKeepAliveAndListensForUsb() {
        PtpCameraStandIn().plugIn(app.getSystemService(UsbManager::class.java)!!) // keep-alive waits for a camera's USB permission
        val activity = open(intent("SERVER_IP" to "127.0.0.1")).get()
        assertEquals("127.0.0.1", destinationShown())
        assertTrue("数字键盘" in ScreenReader.texts())
        assertEquals("127.0.0.1", transferPrefs.getString("server_ip", null))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) })
    }

    @Test
    fun withoutExtrasItOpensOnTheRememberedServerElseUnknown() {
        val unknown = open(intent())
        assertEquals("未知", destinationShown())
        close(unknown)
        transferPrefs.edit().putString("server_ip", "127.1").apply()
        open(intent())
        assertEquals("127.1", destinationShown())
    }

    @Test
    fun aRecreatedScreenKeepsItsSavedDestination() {
        val first = open(intent("SERVER_IP" to "127.0.0.1"))
        val saved = android.os.Bundle().also { first.saveInstanceState(it) }
        close(first)
        transferPrefs.edit().putString("server_ip", "127.1").apply()
        screen = Robolectric.buildActivity(TransferActivity::class.java, intent()).setup(saved).get()
        ScreenReader.idle()
        assertEquals("127.0.0.1", destinationShown())
    }

    @Test
    fun aCloudDestinationIsDroppedWhileNotPro() {
        transferPrefs.edit().putString("server_ip", "127.1").apply()
        val cloud = arrayOf("TRANSFER_DEST" to "cloud", "CLOUD_GALLERY_ID" to "g1", "CLOUD_GALLERY_NAME" to "婚礼")
        val dropped = open(intent(*cloud, "SERVER_IP" to "127.0.0.1"))
        assertEquals("127.0.0.1", destinationShown())
        close(dropped)
        app.getSharedPreferences("cloud_upload_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("usb_auto_upload_to_cloud", true).putString("default_gallery_id", "g2").apply()
        transferPrefs.edit().putString("server_ip", "127.1").apply()
        val usbDefault = open(intent())
        assertEquals("127.1", destinationShown())
        close(usbDefault)

        SubscriptionSource.setPro(true)
        open(intent(*cloud, "SERVER_IP" to "127.0.0.1"))
        assertEquals("云相册:g1", destinationShown())
        assertEquals("127.1", transferPrefs.getString("server_ip", null))
    }

    @Test
    fun thePanelTabsSwitch() {
        open(intent("SERVER_IP" to "127.0.0.1"))
        val titles = listOf("补打", "数字键盘", "传输设置", "布局设置", "大图设置", "压缩设置")
        assertEquals(titles.size, tabDots().size)
        titles.forEachIndexed { index, title ->
            selectTab(index)
            assertTrue("$title: ${ScreenReader.texts()}", title in ScreenReader.texts())
        }
        assertTrue("全自动传输" !in ScreenReader.texts())
        selectTab(2)
        assertTrue("全自动传输" in ScreenReader.texts())
    }

    @Test
    fun aSettingChangedInAPanelIsKept() {
        val first = open(intent("SERVER_IP" to "127.0.0.1"))
        selectTab(3)
        click("4×4")
        assertEquals("4x4", transferPrefs.getString("number_grid_layout", null))
        selectTab(1)
        assertTrue("16" in ScreenReader.texts())
        close(first)

        open(intent("SERVER_IP" to "127.0.0.1"))
        selectTab(3)
        val chosen = ScreenReader.nodes().filter { it.config.getOrNull(SemanticsProperties.Selected) == true }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertTrue(chosen.toString(), "4×4" in chosen)
    }

    @Test
    fun theExitDialogFinishesTheActivity() {
        val controller = open(intent("SERVER_IP" to "127.0.0.1"))
        click("返回选择")
        assertTrue("确定要退出相机传输界面吗？" in ScreenReader.texts())
        click("取消")
        assertFalse("确定要退出相机传输界面吗？" in ScreenReader.texts())
        assertFalse(controller.get().isFinishing)
        click("返回选择")
        click("确定")
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) })
    }

    @Test
    fun theScreenDialogsOpenAndClose() {
        open(intent("SERVER_IP" to "127.0.0.1"))
        click(ScreenReader.texts().first { Regex("\\d+张").matches(it) }) // the photo count on the status card
        assertTrue(ScreenReader.texts().containsAll(listOf("电脑IP: ", "127.0.0.1", "设备信息", "品牌: ")))
        click("关闭")
        assertFalse("设备信息" in ScreenReader.texts())

        click("导入文件")
        assertTrue("选择导入方式" in ScreenReader.texts())
        click("从手机导入")
        assertTrue("选择导入方式" !in ScreenReader.texts() && "从手机导入照片" in ScreenReader.texts())
        click("取消")
        assertFalse("从手机导入照片" in ScreenReader.texts())

        // The clear-cache button is the top bar's last one (an icon with no label).
        ScreenReader.nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < 20f }
            .maxBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!.invoke()
        ScreenReader.idle()
        assertTrue("确认清除缓存" in ScreenReader.texts())
        click("取消")
        assertFalse("确认清除缓存" in ScreenReader.texts())

        selectTab(5)
        click("传输压缩 说明")
        assertTrue(ScreenReader.texts().any { it.startsWith("档位 1–10") })
        click("知道了")
        assertFalse(ScreenReader.texts().any { it.startsWith("档位 1–10") })
    }
}

package com.example.paimalink

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.QrScannerCamera

/** From the main screen: binding by the PC's code, the state it shows, settings and unbinding. */
@RunWith(RobolectricTestRunner::class)
class MainScreenBindingTest {
    private val pc get() = BindingEndpoints.shared()
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("binding_data", 0)
    private var screen: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.CAMERA)
        pc.sessions.size
        newProcess()
    }

    @After fun tearDown() {
        QrScannerCamera.image = null
        screen?.pause()?.stop()?.destroy()
        newProcess() // later tests start unbound
    }

    /** A new process: the binding and account singletons are made again from what the phone stored. */
    private fun newProcess() {
        listOf(BindingManager::class.java, BindingAccountManager::class.java).forEach { c ->
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun open() {
        screen?.pause()?.stop()?.destroy()
        ScreenReader.freshUiDispatcher()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        ScreenReader.idle(Duration.ofSeconds(1))
    }

    private fun waitFor(text: String) = ScreenReader.waitFor("\"$text\"") { ScreenReader.texts().any { it.contains(text) } }

    private fun qrImage(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) img.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** From the main screen, unbound: the cloud button opens the scanner, which sees [code]; the confirmation screen confirms it. */
    private fun scanAndConfirm(code: String) {
        open()
        ScreenReader.click("绑定云端账号")
        QrScannerCamera.image = qrImage(code)
        waitFor("确认绑定")
        ScreenReader.click("确认绑定")
    }

    @Test
    fun aGeneratedCodeBindsTheStateShowsARestartKeepsItAndUnbindingClearsIt() {
        scanAndConfirm(pc.newCode("screen-alice"))
        waitFor("(已绑定：screen-alice)")
        assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast())
        val bindingId = pc.bindings.values.single { it.account == "screen-alice" }.id
        assertFalse(prefs.all.values.any { it.toString().contains(pc.bindings[bindingId]!!.accessToken) }) // kept encrypted

        newProcess()
        open()
        waitFor("(已绑定：screen-alice)")

        ScreenReader.click("设置")
        waitFor("联网自助解绑")
        ScreenReader.click("联网自助解绑")
        waitFor("确认解绑手机？")
        ScreenReader.click("确认解绑")
        waitFor("当前未绑定")
        assertFalse(pc.bindings.containsKey(bindingId))
        assertTrue(prefs.all.toString(), prefs.all.keys.none { it.startsWith("phone_v2_binding") || it == "phone_v2_access_token" })
    }

    @Test
    fun settingsShowTheBindingDeviceAndSecurityCardsAndKeepTheCleanupSwitch() {
        open()
        ScreenReader.click("设置")
        waitFor("当前未绑定")
        val shown = ScreenReader.texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("手机绑定", "设备信息", "设备ID", "Root状态", "安全存储", "可用 ✓", "启动时询问清理缓存")))
        val switch = ScreenReader.nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        ScreenReader.idle()
        val settings = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("transfer_settings", 0)
        assertTrue(settings.getBoolean("ask_startup_cleanup", false))
        ScreenReader.click("返回")
        waitFor("传输到电脑")
    }

    @Test
    fun aRefusedClaimShowsItsMessageAndBindsNothing() {
        scanAndConfirm(pc.newCode("screen-bob").replaceAfter("secret=", "x".repeat(40)))
        waitFor("暂时无法开始绑定，请稍后重试")
        assertTrue(pc.bindings.values.none { it.account == "screen-bob" })
        ScreenReader.click("返回")
        waitFor("(暂未开放)")
    }

    @Test
    fun anExpiredTokenIsRenewedAtStartAndARevokedBindingShowsUnbound() {
        scanAndConfirm(pc.newCode("screen-carol"))
        waitFor("(已绑定：screen-carol)")
        val binding = pc.bindings.values.single { it.account == "screen-carol" }
        val expired = binding.accessToken
        prefs.edit().putLong("phone_v2_access_expires_at", 0L).commit() // the token's time is up

        newProcess()
        open()
        waitFor("(已绑定：screen-carol)")
        assertTrue(binding.accessToken != expired)

        pc.revoke(binding.id)
        prefs.edit().putLong("phone_v2_access_expires_at", 0L).commit()
        newProcess()
        open()
        waitFor("(暂未开放)")
    }

    @Test
    fun aClaimTheServerTookButThePhoneNeverKeptIsRecoveredAtStart() {
        scanAndConfirm(pc.newCode("screen-dave"))
        waitFor("(已绑定：screen-dave)")
        val session = pc.sessions.values.single { it.account == "screen-dave" }
        // The phone stopped after the server committed the claim, before it kept the credentials
        prefs.edit().clear().putString("phone_v2_pending_claim_session", session.id)
            .putString("phone_v2_pending_claim_operation", session.operationId).commit()

        newProcess()
        open()
        waitFor("(已绑定：screen-dave)")
        assertTrue(prefs.contains("phone_v2_binding") && !prefs.contains("phone_v2_pending_claim_operation"))
    }
}

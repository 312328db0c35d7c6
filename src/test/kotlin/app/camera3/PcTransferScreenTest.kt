@file:OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)

package app.camera3

import androidx.compose.ui.platform.WindowRecomposerFactory
import org.junit.After
import org.junit.Before
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.example.paimalink.ScreenReader
import com.example.paimalink.TransferActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.CloudServer
import stubs.LanPcServer
import stubs.LanPcV2Server
import stubs.V2TestHost
import stubs.AndroidKeyStoreStandIn
import app.transfer2.TransferV2Client
import kotlinx.coroutines.runBlocking

/** Sending photos to the LAN PC (legacy protocol, stand-in PC on 127.0.0.1:18888) from the transfer screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PcTransferScreenTest {
    private var recomposers: WindowRecomposerFactory? = null

    // Each screen here recomposes on this test's Choreographer and main looper.
    @Before
    fun freshFrameClock() { recomposers = ScreenReader.freshRecomposers() }

    @After
    fun restoreFrameClock() = ScreenReader.restoreRecomposers(recomposers)

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val pc = LanPcServer()
    private val screens = ArrayList<ActivityController<TransferActivity>>()

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        ScreenReader.idle() // the screens' recomposers finish their cancellation on the main looper
        pc.stop()
    }

    private fun open(pcAddress: String = "127.0.0.1") {
        CloudServer.shared()
        val intent = Intent(app, TransferActivity::class.java).putExtra("SERVER_IP", pcAddress)
        screens += Robolectric.buildActivity(TransferActivity::class.java, intent).setup()
        settle(1000)
    }

    private fun settle(ms: Long = 300) = ScreenReader.idle(Duration.ofMillis(ms))

    private fun click(text: String) { ScreenReader.click(text); settle() }

    /** The top bar's FTP button and the start dialog's confirm, then a camera pushes JPEGs. */
    private fun cameraPushesOverFtp(vararg names: String) {
        if ("FTP服务运行中" !in ScreenReader.texts()) {
            click("FTP 上传管理")
            click("确定")
            ScreenReader.waitFor("FTP server running") { "FTP服务运行中" in ScreenReader.texts() }
            click("取消")
        }
        val jpeg = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        val ftp = FTPClient()
        ftp.connect("127.0.0.1", 16888)
        assertTrue(ftp.login("pmp", "pmp"))
        ftp.setFileType(FTP.BINARY_FILE_TYPE)
        ftp.enterLocalPassiveMode()
        names.forEach { assertTrue(ftp.storeFile(it, ByteArrayInputStream(jpeg))) }
        ftp.logout(); ftp.disconnect()
    }

    /** The photo on screen: a grid photo opened in the large image. */
    private fun openInLargeImage(prefix: String) {
        ScreenReader.waitFor("$prefix in the grid") { ScreenReader.texts().any { it.startsWith(prefix) } }
        click(ScreenReader.texts().first { it.startsWith(prefix) })
    }

    @Test
    fun keypadSendsThePhotoOnScreenWithTwoCopies() {
        pc.start()
        open()
        cameraPushesOverFtp("IMG_0006.JPG", "IMG_0007.JPG", "IMG_0005.JPG")
        ScreenReader.waitFor("the three photos in the grid") { ScreenReader.texts().containsAll(listOf("IMG_0006.jpg", "IMG_0007.jpg", "IMG_0005.jpg")) }
        openInLargeImage("IMG_0006")
        click("2")
        ScreenReader.waitFor("the PC got the photo") { pc.photos.isNotEmpty() }
        // After each send the view moves to the next photo by itself; a key sends the photo it now shows.
        ScreenReader.waitFor("the view on IMG_0007") { ScreenReader.texts().any { it.endsWith("  IMG_0007.jpg") } }
        click("3")
        ScreenReader.waitFor("the PC got the next photo") { pc.photos.size == 2 }
        ScreenReader.waitFor("the view on IMG_0005") { ScreenReader.texts().any { it.endsWith("  IMG_0005.jpg") } }
        click("1")
        ScreenReader.waitFor("the PC got the photo after it") { pc.photos.size == 3 }
        assertEquals(listOf("IMG_0006" to 2, "IMG_0007" to 3, "IMG_0005" to 1), pc.photos.map { it.fileName.take(8) to it.copies })
    }

    @Test
    fun offlinePcHoldsTheQueue_andItDrainsWhenThePcIsBack() {
        pc.start()
        open()
        cameraPushesOverFtp("IMG_0008.JPG")
        ScreenReader.waitFor("a heartbeat") { pc.heartbeats.isNotEmpty() }
        pc.stop()
        ScreenReader.waitFor("the offline hint", 45_000) { "电脑已离线" in ScreenReader.texts() }
        openInLargeImage("IMG_0008")
        click("3")
        ScreenReader.waitFor("queued") { ScreenReader.texts().any { it.startsWith("待:1 ") } }
        Thread.sleep(1500)
        assertTrue(pc.photos.isEmpty())
        pc.start()
        ScreenReader.waitFor("the queue drained", 30_000) { pc.photos.size == 1 }
        assertEquals(3, pc.photos.single().copies)
        ScreenReader.waitFor("the hint gone") { "电脑已离线" !in ScreenReader.texts() }
    }

    @Test
    fun queueSurvivesARestart_andARetrySendsIt() {
        open()
        cameraPushesOverFtp("IMG_0009.JPG")
        openInLargeImage("IMG_0009")
        click("2")
        ScreenReader.waitFor("queued while no PC answers") { ScreenReader.texts().any { it.startsWith("待:1 ") } }
        screens.removeAt(0).pause().stop().destroy()
        ScreenReader.idle()
        pc.start()
        open()
        ScreenReader.waitFor("the interrupted task restored") { ScreenReader.texts().any { it.contains("败:1") } }
        click("上传队列")
        click("重选模板") // a failed task's button: it puts the task back on the queue (retryTask)
        ScreenReader.waitFor("the retried photo sent", 30_000) { pc.photos.size == 1 }
        assertTrue(pc.photos.single().fileName.startsWith("IMG_0009"))
        assertEquals(2, pc.photos.single().copies)
    }

    @Test
    fun reprintTabSendsThePhotoNumberToThePc() {
        pc.start()
        open()
        // the panel's tab dots; the first is the reprint tab
        val dots = ScreenReader.nodes().filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.boundsInRoot.width > 0 && it.boundsInRoot.width == it.boundsInRoot.height && it.boundsInRoot.width < 12 * app.resources.displayMetrics.density
        }.sortedBy { it.boundsInRoot.left }
        dots.first().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        assertTrue(ScreenReader.texts().toString(), "补打" in ScreenReader.texts())
        val field = ScreenReader.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("IMG_000302"))
        settle()
        click("重打印")
        ScreenReader.waitFor("the reprint reached the PC") { pc.reprints.isNotEmpty() }
        assertEquals(LanPcServer.Reprint("IMG_0003", 2), pc.reprints.single())
    }

    /** The PC's v2 stand-in on its test host, paired as the PC's QR code pairs the phone. */
    private fun pairedV2Pc(): LanPcV2Server {
        AndroidKeyStoreStandIn.install()
        val address = V2TestHost.up(18889)
        val pc = LanPcV2Server(address, listen = V2TestHost.PHONE).start()
        v2 = pc
        assertEquals(address, runBlocking { TransferV2Client.pair(app, pc.qrCode()) {} })
        return pc
    }
    private var v2: LanPcV2Server? = null

    @After
    fun stopV2() {
        v2?.stop()
        if (v2 != null) V2TestHost.down()
    }

    @Test
    fun keypadSendsThePhotoOverTheSecureProtocol() {
        val pc = pairedV2Pc()
        open(pc.host)
        cameraPushesOverFtp("IMG_0021.JPG")
        openInLargeImage("IMG_0021")
        click("2")
        ScreenReader.waitFor("the PC got the photo over v2", 60_000) { pc.photos.isNotEmpty() }
        assertEquals(2, pc.photos.single().copies)
        assertTrue(pc.photos.single().fileName.startsWith("IMG_0021"))
    }

    @Test
    fun aTemplatePickedOnTheScreenGoesWithTheNextPhoto() {
        val pc = pairedV2Pc()
        pc.templates += LanPcV2Server.Template("tpl-strip", "Strip")
        open(pc.host)
        cameraPushesOverFtp("IMG_0022.JPG")
        openInLargeImage("IMG_0022")
        click("模板设置")
        ScreenReader.waitFor("the PC's templates in the picker", 30_000) { "Strip" in ScreenReader.texts() }
        click("Strip")
        click("确定")
        ScreenReader.waitFor("the badge shows the pick") { "模板·Strip" in ScreenReader.texts() }
        click("2")
        ScreenReader.waitFor("the PC got the photo over v2", 60_000) { pc.photos.isNotEmpty() }
        assertEquals("tpl-strip", pc.photos.single().templateId)
        assertEquals(2, pc.photos.single().copies)
    }
}

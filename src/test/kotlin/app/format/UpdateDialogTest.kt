package app.format

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import app.camera.LambdaDispatcher
import app.camera3.UpdateManager
import app.core.CoreActionTask
import app.download.DownloadComplete
import app.download.UpdateReady
import com.example.paimalink.model.VersionCheckResponse
import com.example.paimalink.util.FileLogger
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class UpdateDialogTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun newerVersionShowsDialogAndUpdateNowDownloads() {
        stubs.CloudServer.shared() // the cloud client is built once: point it here first
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        FileLogger.initialize(activity)
        val manager = UpdateManager(activity)
        val checkUrl = URI(manager.currentConfig!!.versionCheckUrl)
        UpdateServer(checkUrl.port, checkUrl.path).use { server ->
            server.apk = ByteArray(20_000) { (it * 7).toByte() }
            server.versionName = "9.9.9"
            server.versionCode = manager.currentConfig!!.versionCode + 1
            val info = (runBlocking { manager.checkForUpdate() } as UpdateReady).info
            // What the check hands the main screen (tasks.CheckUpdateCoroutine isn't in the tree yet).
            val versionInfo = mutableStateOf<VersionCheckResponse?>(VersionCheckResponse(
                true, info.versionName, info.versionCode, info.isForce, info.description,
                info.downloadUrl, info.fileSize, info.fileMd5))
            activity.setContent {
                ShowUpdateDialog(
                    true, versionInfo.value, manager.downloadStateFlow.collectAsState().value, {},
                    // UiActionHandler kind 8's body (the class waits on MainActivity).
                    { activity.lifecycleScope.launch(block = CoreActionTask(versionInfo, manager, null, 18)) },
                    LambdaDispatcher(manager, 23)
                )
            }
            compose.onNodeWithText("最新版本: 9.9.9").assertExists()
            compose.onNodeWithText("立即更新").performClick()
            compose.waitUntil(10_000) { manager.downloadStateFlow.value is DownloadComplete }
            compose.onNodeWithText("立即安装").assertExists()
            assertTrue((manager.downloadStateFlow.value as DownloadComplete).label.endsWith("paimalink_update.apk"))
        }
    }
}

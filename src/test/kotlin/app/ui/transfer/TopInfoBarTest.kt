package app.ui.transfer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.camera.StorageInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TopInfoBarTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun barShowsCountLinkAndStorageAndOpensImportAndStorageSelect() {
        var imports = 0
        var storageTaps = 0
        val sd = StorageInfo(0x10001, "Removable", "FAT32", "ReadWrite", 64L shl 30, 1L shl 30, "SD")
        val selected = mutableStateOf(emptySet<String>())
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TopInfoBar(
                name = null, photoCount = 12, cameraInfo = null, cameraStatus = "未连接",
                connected = true, pingMillis = 120L, albumId = null,
                storageList = listOf(sd), selectedStorageIds = selected.value,
                onBackClick = {}, onFtpClick = {}, onImportClick = { imports++ },
                onStorageSelect = { storageTaps++ }, onNetworkInfoClick = {},
            )
        }
        rule.onNodeWithText("12张").assertExists()
        rule.onNodeWithText("120ms").assertExists()
        rule.onNodeWithText("未连接相机").assertExists()
        rule.onNodeWithText("请选择存储卡").performClick()
        selected.value = setOf("65537")
        rule.onNodeWithText("SD卡").assertExists()
        rule.onNodeWithContentDescription("导入文件").performClick()
        assertEquals(1, imports)
        assertEquals(1, storageTaps)
    }
}

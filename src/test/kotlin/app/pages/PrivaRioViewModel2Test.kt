package app.pages

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import app.booth.BoothFrame
import app.booth.BoothTemplate
import app.booth.CaptureState
import app.booth.FitMode
import app.booth.FrameRect
import app.booth.SourceReadyState
import app.booth.TemplateUiState
import app.privario.ui.DataLoader
import app.privario.ui.FetchResult
import app.privario.ui.TemplateCache
import app.privario.ui.TemplateFetcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import app.render.PipelineHelper
import app.render.TemplateComposer
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.core.view.children
import org.junit.Test
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.robolectric.Robolectric
import privario.PrivaRioRoot
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class PrivaRioViewModel2Test {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val template = BoothTemplate(
        "t1", "双格", 1, 400, 600,
        arrayListOf(BoothFrame(0, FrameRect(0.1f, 0.05f, 0.8f, 0.4f), FitMode.COVER), BoothFrame(1, FrameRect(0.1f, 0.5f, 0.8f, 0.4f), FitMode.COVER)),
        null, null,
    )

    private fun jpeg(name: String, color: Int, w: Int = 64, h: Int = 48) = File(app.cacheDir, name).apply {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Templates come from the cache (the cloud is offline); the phone camera sees an image file. */
    private fun viewModel(composer: TemplateComposer? = null): PrivaRioViewModel2 {
        val cache = TemplateCache(File(app.filesDir, "privario_templates"))
        jpeg("bg.jpg", Color.WHITE, 400, 600).copyTo(cache.backgroundFile(template.toCacheKey()), overwrite = true)
        cache.save(listOf(template), savedAt = 0L)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        ProcessCameraProvider.frameFile = jpeg("front.jpg", Color.RED)
        val deps = PrivaRioDependencies(
            app, DataLoader(cache, TemplateFetcher { FetchResult.Offline }),
            PrintPresetRepository { Result.success(emptyList<Any>()) }, null, null, composer,
            countdownSeconds = 1, countdownIntervalMillis = 10L,
        )
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        deps.lifecycleFlow.value = owner.lifecycle
        return PrivaRioViewModel2(deps)
    }

    private fun idleUntil(what: String, cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun templatesLoadFromTheCacheWhenOffline() {
        val vm = viewModel()
        idleUntil("templates") { vm.stateFlow.value is TemplateUiState }
        val state = vm.stateFlow.value as TemplateUiState
        assertEquals(listOf("t1"), state.templates.map { it.id })
        assertTrue(state.isOffline)
    }

    @Test
    fun shootsEverySlotThenRetakesOne() {
        val vm = viewModel()
        idleUntil("templates") { vm.stateFlow.value is TemplateUiState }
        vm.selectTemplate(template)
        idleUntil("camera ready") { (vm.stateFlow.value as? CaptureState)?.isCameraReady == true }

        vm.startCountdownAndCapture()
        idleUntil("first shot") { (vm.stateFlow.value as? CaptureState)?.captured == setOf(0) }
        assertEquals(1, (vm.stateFlow.value as CaptureState).currentIndex)
        vm.startCountdownAndCapture()
        idleUntil("result") { vm.stateFlow.value is SourceReadyState }
        val first = vm.selectedPhotosFlow.value
        assertEquals(setOf(0, 1), first.keys)
        assertTrue(Color.red(first.getValue(1).getPixel(32, 24)) > 200)

        vm.retake(1)
        idleUntil("retake ready") { (vm.stateFlow.value as? CaptureState)?.let { it.isCameraReady && it.currentIndex == 1 } == true }
        ProcessCameraProvider.frameFile = jpeg("front2.jpg", Color.BLUE)
        vm.startCountdownAndCapture()
        idleUntil("result again") { vm.stateFlow.value is SourceReadyState }
        val second = vm.selectedPhotosFlow.value
        assertTrue(first.getValue(0) === second.getValue(0))
        assertNotSame(first.getValue(1), second.getValue(1))
        assertTrue(Color.blue(second.getValue(1).getPixel(32, 24)) > 200)
    }

    @Test
    fun aTwoSlotShootIsComposedOnTheBackground() {
        val vm = viewModel(PipelineHelper())
        idleUntil("templates") { vm.stateFlow.value is TemplateUiState }
        vm.selectTemplate(template)
        idleUntil("camera ready") { (vm.stateFlow.value as? CaptureState)?.isCameraReady == true }
        vm.startCountdownAndCapture()
        idleUntil("first shot") { (vm.stateFlow.value as? CaptureState)?.captured == setOf(0) }
        ProcessCameraProvider.frameFile = jpeg("front2.jpg", Color.BLUE)
        vm.startCountdownAndCapture()
        idleUntil("composed") { vm.captureResultFlow.value != null }
        val picture = vm.captureResultFlow.value!!
        assertEquals(400 to 600, picture.width to picture.height)
        // White background outside the frames; frame 0 (top) holds the red photo, frame 1 (bottom) the blue one.
        assertEquals(Color.WHITE, picture.getPixel(10, 10))
        assertTrue(Color.red(picture.getPixel(200, 150)) > 200 && Color.blue(picture.getPixel(200, 150)) < 60)
        assertTrue(Color.blue(picture.getPixel(200, 420)) > 200 && Color.red(picture.getPixel(200, 420)) < 60)
    }

    @Test
    fun copiesStayWithinTheLimits() {
        val vm = viewModel()
        vm.setCopies(5)
        assertEquals(PrivaRioViewModel2.MAX_COPIES, vm.uiStateFlow.value.copies)
        vm.setCopies(0)
        assertEquals(1, vm.uiStateFlow.value.copies)
    }

    @Test
    fun pickingATemplateOpensShootingAndBackLeavesAfterConfirm() {
        val vm = viewModel()
        var exited = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PrivaRioRoot(vm, onExit = { exited = true }) }
        compose.onNodeWithText("双格  2 张").performClick()
        idleUntil("camera ready") { (vm.stateFlow.value as? CaptureState)?.isCameraReady == true }
        compose.onNodeWithText("第 1 / 2 张").assertExists()
        // The phone camera's viewfinder is its own view (Ready.configure), showing what the camera sees.
        compose.waitForIdle()
        fun previews(v: View): List<PreviewView> = if (v is PreviewView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { previews(it) }?.toList().orEmpty()
        assertTrue(previews(activity.window.decorView).single().drawable != null)
        // Back while shooting returns to the templates; back there asks before leaving.
        compose.onAllNodesWithContentDescription("返回")[1].performClick()
        idleUntil("templates again") { vm.stateFlow.value is TemplateUiState }
        compose.onNodeWithContentDescription("退出").performClick()
        compose.onNodeWithText("确认退出？").assertExists()
        compose.onNodeWithText("确定退出").performClick()
        assertTrue(exited)
    }
}

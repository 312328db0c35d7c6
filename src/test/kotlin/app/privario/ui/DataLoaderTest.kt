package app.privario.ui

import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DataLoaderTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun templatesLoadFromTheCloudThenFromTheCacheWhenOffline() = runBlocking {
        val image = File(app.cacheDir, "served-bg.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val body = Gson().fromJson(
            """{"templates":[{"id":"t1","name":"双格","revision":2,"backgroundWidth":400,"backgroundHeight":600,
               "frames":[{"index":0,"rect":{"left":0.1,"top":0.1,"width":0.8,"height":0.4},"fitMode":"COVER"}],
               "backgroundUrl":"${image.toURI()}"},
               {"id":"t2","name":"单格","revision":1,"backgroundWidth":400,"backgroundHeight":600,"frames":[],
               "backgroundUrl":"${File(app.cacheDir, "absent-bg.jpg").toURI()}"}]}""",
            Any::class.java,
        )
        var online = true
        val cache = TemplateCache(File(app.filesDir, "tpl"))
        val loader = DataLoader(cache, CloudTemplateFetcher(cache) { if (online) Response.success(body) else throw IOException("down") })

        val fromCloud = loader.loadSnapshot(forceRefresh = true) as ReadyState
        assertFalse(fromCloud.isOffline)
        val template = fromCloud.templates.single() as app.booth.BoothTemplate
        assertEquals(listOf(0.1f, 0.8f), template.frames.map { listOf(it.rect.left, it.rect.width) }.single())
        assertTrue(cache.backgroundFile(template.toCacheKey()).readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        online = false
        val offline = loader.loadSnapshot(forceRefresh = true) as ReadyState
        assertTrue(offline.isOffline)
        assertEquals(listOf("t1"), offline.templates.map { (it as app.booth.BoothTemplate).id })
    }
}

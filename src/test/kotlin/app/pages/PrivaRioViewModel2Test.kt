package app.pages

import androidx.test.core.app.ApplicationProvider
import app.privario.ui.DataLoader
import app.privario.ui.FetchResult
import app.privario.ui.TemplateCache
import app.privario.ui.TemplateFetcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The booth's jobs from its screen: com.example.paimalink.PrivaRioActivityTest; this covers the copy count's range.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrivaRioViewModel2Test {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun viewModel() = PrivaRioViewModel2(PrivaRioDependencies(
        app, DataLoader(TemplateCache(File(app.filesDir, "privario_templates")), TemplateFetcher { FetchResult.Offline }),
        PrintPresetRepository { Result.success(emptyList<Any>()) }, null, null, null,
        countdownSeconds = 1, countdownIntervalMillis = 10L,
    ))

    @Test
    fun copiesStayWithinTheLimits() {
        val vm = viewModel()
        vm.setCopies(5)
        assertEquals(PrivaRioViewModel2.MAX_COPIES, vm.uiStateFlow.value.copies)
        vm.setCopies(0)
        assertEquals(1, vm.uiStateFlow.value.copies)
    }
}

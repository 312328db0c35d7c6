/*
 * Shows the screen that matches the view model's current state, sized by a layout orientation
 * worked out from the screen's dp size. PrivaRioRoot collects stateFlow and picks one screen for
 * each state in a when. The shooting and result states go through host composables, which collect
 * their own extra flows and turn user actions into view model calls. A local exit-confirmation
 * flag is shared by the top bar's back action and the template picker's exit action, and the
 * dialog clears it.
 */
@file:JvmName("PrivaRioScreens")

package privario

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.booth.ErrorSourceState as ErrorState
import app.booth.LoadingState as LoadingTemplates
import app.booth.PaneOrientation
import app.booth.ProcessingState
import app.booth.SourceReadyState as ResultState
import app.booth.CaptureState as ShootingState
import app.booth.TemplateUiState
import common.AppTopBar
import app.pages.PrivaRioViewModel2
import app.ui.transfer.ExitConfirmationDialog

/**
 * A spinner above bold text, used here for both the template-loading and the processing states.
 */
@Composable
fun CenteredMessage(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text(message, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows the message carried by the error state; what retry does is up to the caller, and the root
 * passes restart.
 */
@Composable
fun ErrorScreen(state: ErrorState, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("发生错误", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(12.dp))
            Text(state.message, fontSize = 16.sp)
            Spacer(Modifier.height(24.dp))
            Button(onClick = onRetry, modifier = Modifier.height(56.dp)) { Text("重新开始") }
        }
    }
}

@Composable
fun PrivaRioRoot(viewModel: PrivaRioViewModel2, onExit: () -> Unit) {
    // Reading LocalConfiguration makes this composable recompose when the configuration changes,
    // so the pane is worked out again after a rotation.
    val cfg = LocalConfiguration.current
    val w = cfg.screenWidthDp
    val h = cfg.screenHeightDp
    // Large screens, or medium screens in landscape, use the expanded layout
    val pane = when {
        // Examples: 900×500 gives EXPANDED from width alone; 700×400 gives EXPANDED because it is
        // landscape; 700×1000 falls through to COMPACT.
        w >= 840 -> PaneOrientation.EXPANDED
        w >= 600 && w > h -> PaneOrientation.EXPANDED
        else -> PaneOrientation.COMPACT
    }

    val state by viewModel.stateFlow.collectAsState()
    // The exit flag lives only in this composition; setting it never calls onExit directly, it
    // only shows the dialog.
    var showExitConfirm by remember { mutableStateOf(false) }

    AppTopBar(
        onBack = { showExitConfirm = true }
    )

    // Binding the state to s lets each branch smart-cast it; LoadingTemplates is matched by
    // equality, not by an is check.
    when (val s = state) {
        LoadingTemplates -> CenteredMessage("正在加载模板…")
        is TemplateUiState -> TemplatePickerScreen(
            uiState = s,
            orientation = pane,
            backgroundFile = { viewModel.dependencies.templateRepository.cache.backgroundFile(it.toCacheKey()) },
            onSelect = { viewModel.selectTemplate(it) },
            onRefresh = { viewModel.retryLoadTemplates() },
            onExit = { showExitConfirm = true },
        )
        is ShootingState -> ShootingHost(
            viewModel = viewModel,
            shooting = s,
            pane = pane
        )
        is ProcessingState -> CenteredMessage("正在合成大头贴…")
        is ResultState -> ResultHost(
            viewModel = viewModel,
            resultState = s,
            pane = pane
        )
        is ErrorState -> ErrorScreen(s, onRetry = { viewModel.restart() })
    }

    // The dialog sits outside the when, so it can appear over any state's screen; confirming
    // clears the flag before calling onExit.
    if (showExitConfirm) {
        ExitConfirmationDialog(
            onExit = {
                showExitConfirm = false
                onExit()
            },
            onDismiss = { showExitConfirm = false }
        )
    }
}

/**
 * The three flows are collected only while this host is in composition, so they are subscribed to
 * only during the shooting state; back resets the view model instead of exiting.
 */
@Composable
fun ShootingHost(
    viewModel: PrivaRioViewModel2,
    shooting: ShootingState,
    pane: PaneOrientation
) {
    val sourceState by viewModel.sourceStateFlow.collectAsState()
    val selectedPhotos by viewModel.selectedPhotosFlow.collectAsState()
    val sources by viewModel.sourcesFlow.collectAsState()

    ShootingScreen(
        state = shooting,
        surface = sourceState,
        captured = selectedPhotos,
        availableSources = sources,
        orientation = pane,
        onCapture = { viewModel.startCountdownAndCapture() },
        onRetake = { viewModel.retake(it) },
        onSwitchSource = { viewModel.switchSource(it) },
        onBack = { viewModel.reset() },
    )
}

/**
 * Like ShootingHost, it subscribes to the result bitmap and panel flows only while the result
 * state is shown; retake has the same wiring as in shooting.
 */
@Composable
fun ResultHost(
    viewModel: PrivaRioViewModel2,
    resultState: ResultState,
    pane: PaneOrientation
) {
    val resultBitmap by viewModel.captureResultFlow.collectAsState()
    val uiState by viewModel.uiStateFlow.collectAsState()

    ResultScreen(
        state = resultState,
        bitmap = resultBitmap,
        panel = uiState,
        orientation = pane,
        onCopiesChange = { viewModel.setCopies(it) },
        onPrint = { viewModel.submitPrint() },
        onRetake = { viewModel.retake(it) },
        onRetakeAll = { viewModel.retakeAll() },
        onStartAgain = { viewModel.restart() },
    )
}

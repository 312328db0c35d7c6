/*
 * Builds the activity's main screen from state holders handed in by the activity, first choosing
 * one full page and then emitting dialogs on top of it. On each recomposition exactly one page is
 * picked in priority order: settings, then error, then QR scanner, otherwise the main screen.
 * After that the log alert dialog, transfer dialog, update dialogs and startup cleanup prompt are
 * emitted independently of which page was chosen. Callbacks write back into the same MutableState
 * objects, so flipping a flag is how navigation happens and the next recomposition shows the new
 * page.
 */
package app.transfer3

import android.os.Bundle
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.camera.CaptureLambda0
import app.camera.CompositeLambda
import app.camera.DispatchLambda
import app.camera.LambdaDispatcher
import app.camera.cache.ServerConnectionCache
import app.camera.cache.TransferDialog
import app.camera3.UpdateManager
import app.download.DownloadState
import app.format.ShowUpdateCheckingDialog
import app.format.ShowUpdateDialog
import app.imageloader.DependencyProvider
import app.photo.util.LogDateInfo
import app.privario.zoom.UiCallbackHandler
import app.topbar.AppTopBar
import app.ui.transfer.UiActionHandler
import com.example.paimalink.MainActivity
import com.example.paimalink.model.VersionCheckResponse
import com.example.paimalink.ui.screen.BindingConfirmationScreen
import com.example.paimalink.ui.screen.loadLogDates
import com.example.paimalink.ui.screen.QRScannerScreen
import com.example.paimalink.ui.screen.SettingsActionLambda
import com.example.paimalink.ui.screen.SettingsButtonsLambda
import com.example.paimalink.ui.screen.UploadTransport
import com.example.paimalink.ui.screen.settingsScreen
import com.example.paimalink.ui.screen.startupCleanupPrompt

/**
 * Holds no state of its own: every field is a holder created by the caller. Reading .value inside
 * invoke makes the screen recompose when the activity or a callback changes that value.
 */
class MainScreenContent(
    private val activity: MainActivity,
    private val isLoading: State<Boolean>,
    private val service: UpdateManager,
    private val savedInstanceState: Bundle?,
    // State holders from onCreate
    private val showPermissionDialog: MutableState<Boolean>,
    private val showError: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val showQrScanner: MutableState<Boolean>,
    private val scanResult: MutableState<UploadTransport?>,
    private val title: State<String?>,
    private val message: State<String?>,
    private val versionInfo: MutableState<VersionCheckResponse?>,
    private val uiState: MutableState<ServerConnectionCache?>,
    private val showTransferDialog: MutableState<Boolean>,
    private val showAlert: MutableState<Boolean>,
    private val showUpdate: MutableState<Boolean>,
    private val showProgress: MutableState<Boolean>,
    // Alert dialog state
    private val pendingFile: MutableState<List<LogDateInfo>>,
    private val pendingUri: MutableState<String?>,
    private val progress: MutableState<Boolean>,
    private val selectedItem: MutableState<String>,
    private val selectedUri: MutableState<String>,
    private val isConnected: State<Boolean>,
    private val transferState: State<DownloadState?>,
) {
    /**
     * Renders the main screen UI, selecting among permission settings, error, QR scanner,
     * alert dialogs, and the default main screen.
     * @param innerPadding Padding values applied to the screen content.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // 根据状态显示不同页面
        when {
            // Highest priority: while this flag is set the other page flags are ignored, so an
            // error or scanner request stays pending and appears once this page is closed.
            showPermissionDialog.value -> {
                // On this page the top bar's settings button works as a back button, clearing the
                // same flag that onNavigateBack clears.
                AppTopBar(
                    onSettingsClick = {
                        showPermissionDialog.value = false // Back to main screen
                    }
                )
                settingsScreen(
                    onNavigateBack = {
                        showPermissionDialog.value = false
                    },
                    modifier = Modifier.padding(innerPadding),
                )
            }
            // Needs both the flag and a non-null message. If the flag is set with a null message,
            // this branch is skipped and showError stays true.
            showError.value && errorMessage.value != null -> {
                AppTopBar(
                    onSettingsClick = {
                        showError.value = false // Back to main screen
                        errorMessage.value = null // Clear error message
                    }
                )
                // The branch condition has just checked errorMessage for null, and the !! relies
                // on it. onRestart clears both the flag and the message, so the next recomposition
                // falls through to the lower-priority pages.
                BindingConfirmationScreen(
                    message = errorMessage.value!!,
                    modifier = Modifier.padding(innerPadding),
                    onConfirm = MainActivityCallback(activity, showError, errorMessage, 0),
                    onRestart = {
                        showError.value = false // Return to main screen
                        errorMessage.value = null // Clear error message
                    }
                )
            }
            showQrScanner.value -> {
                // Built once and shared by the top bar and the scanner's back action, so both
                // leave the scanner through the same handler.
                val onNavigateBack = MainActivityCallback(activity, showQrScanner, scanResult, 1)
                AppTopBar(
                    onSettingsClick = onNavigateBack
                )
                QRScannerScreen(
                    onQRCodeScanned = CompositeLambda(activity, title, showQrScanner, 6)::invoke,
                    onError = UiCallbackHandler(activity, errorMessage, showQrScanner, showError, 4)::invoke,
                    onNavigateBack = onNavigateBack,
                    scanResult = scanResult.value,
                    modifier = Modifier.padding(innerPadding)
                )
            }
            else -> {
                // Default page when no other flag is set. The test button appears only once
                // versionInfo holds a response. onClick and onScanClick construct a fresh handler
                // on every press, while the bound onLongClick handler is constructed once per
                // recomposition.
                MainScreen(
                    title = title.value,
                    isLoading = isLoading.value,
                    message = message.value,
                    onClick = { SettingsActionLambda(activity, uiState, showTransferDialog, scanResult, showQrScanner, 4)() },
                    onLongClick = CaptureLambda0(activity, isLoading, scanResult, showQrScanner, 4)::invoke,
                    onSettingsClick = MenuClickAction(activity, 0),
                    modifier = Modifier.padding(innerPadding),
                    onCheckUpdateClick = { onClicked(activity, showPermissionDialog) },
                    onTestButtonClick = { onLogClicked(activity, showAlert) },
                    onScanClick = { SettingsActionLambda(activity, versionInfo, showUpdate, showProgress, service, 5)() },
                    onAboutClick = MenuClickAction(activity, 1),
                    showTestButton = versionInfo.value != null
                )
            }
        }
        // Alert dialog shown while showAlert is set
        if (showAlert.value) {
            // Read during composition and passed to StartButtonContent in the confirm slot.
            val context = LocalContext.current
            // Keyed on showAlert.value, which is always true inside this if. The log dates
            // therefore load each time the dialog enters composition, and closing the dialog
            // removes the effect and cancels a load that is still running.
            LaunchedEffect(showAlert.value) { loadLogDates(showAlert, pendingFile, pendingUri) }
            // All slots share the same selection and progress states, so a choice made in
            // LogPanelContent is what StartButtonContent and the dismiss handlers see.
            AlertDialog(
                onDismissRequest = { SettingsActionLambda(progress, showAlert, selectedItem, selectedUri, pendingUri)() },
                confirmButton = {
                    StartButtonContent(
                        activity, context, progress, selectedUri, pendingUri, selectedItem, showAlert, pendingFile
                    ).invoke(currentComposer, 0)
                },
                dismissButton = {
                    SettingsButtonsLambda(showAlert, selectedItem, selectedUri, pendingUri, progress).invoke(currentComposer, 0)
                },
                title = { ComposableSingletons.LAMBDA_1.invoke(currentComposer, 0) },
                text = {
                    LogPanelContent(selectedUri, progress, pendingFile, pendingUri, selectedItem)
                }
            )
        }
        // Transfer dialog
        val currentUiState = uiState.value
        // Copying uiState.value into a local lets the null check smart-cast it. The same object
        // then goes to both the dialog and its confirm handler.
        if (showTransferDialog.value && currentUiState != null) {
            // Its first argument is always true at this point because the enclosing if has already
            // checked the flag.
            TransferDialog(
                showTransferDialog.value,
                currentUiState,
                isConnected.value,
                CaptureLambda0(activity, isConnected, currentUiState, showTransferDialog, 5)::invoke,
                UiActionHandler(showTransferDialog, scanResult, showQrScanner)::invoke,
                { onDismissed(activity, showTransferDialog) }
            )
        }
        // Show update checking dialog if needed
        ShowUpdateCheckingDialog(
            showProgress.value,
            DependencyProvider(5)
        )
        // Show update dialog if needed
        ShowUpdateDialog(
            showUpdate.value,
            versionInfo.value,
            transferState.value,
            DispatchLambda(26, service, showUpdate),
            UiActionHandler(activity, versionInfo, service, 8),
            LambdaDispatcher(service, 23)
        )
        // True only on a fresh start, not when the activity is restored from a saved Bundle, so
        // recreation does not pass true again.
        startupCleanupPrompt(savedInstanceState == null)
    }
}

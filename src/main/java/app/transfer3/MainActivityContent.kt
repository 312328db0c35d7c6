/*
 * Builds the main screen's root composable: it keeps the screen's UI flags as remembered state,
 * joins them with state flows from the binding, service-locator and update singletons, and hands
 * everything to MainScreenContent inside a Scaffold. Effects keep the singletons in step: the
 * bound flag is pushed into the service locator, the binding repository is refreshed on entry,
 * update-check results become dialog info and download states are forwarded to the activity.
 * MainScreenContent receives the state holders themselves, so it can both read and write them.
 */
package app.transfer3

import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.paimalink.MainActivity
import com.example.paimalink.ui.screen.UploadTransport
import app.camera3.BindingManager
import app.camera3.ServiceLocator
import app.camera3.UpdateManager
import app.camera.cache.ServerConnectionCache
import app.photo.util.LogDateInfo
import app.download.UpdateReady
import com.example.paimalink.model.VersionCheckResponse

internal class MainActivityContent(
    private val activity: MainActivity,
    private val extras: Bundle?
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Each holder is created once per composition through remember, so writes made by
        // MainScreenContent survive recomposition but not a recreated composition.
        val showPermissionDeniedExitDialog = remember { mutableStateOf(false) }
        // Starts on PC_TRANSFER rather than null, although the type allows null.
        val latestTransportType = remember { mutableStateOf<UploadTransport?>(UploadTransport.PC_TRANSFER) }
        val wifiStatusText = remember { mutableStateOf<String?>(null) }
        val showExitGuideDialog = remember { mutableStateOf(false) }
        val exiting = remember { mutableStateOf(false) }
        val messageText = remember { mutableStateOf("") }
        val detailText = remember { mutableStateOf("") }
        val pendingDeleteTarget = remember { mutableStateOf<String?>(null) }
        val currentContextId = remember { mutableStateOf(emptyList<LogDateInfo>()) }
        val autoBindAccountPending = remember { mutableStateOf(false) }
        val pendingBindingAccountForPrompt = remember { mutableStateOf<ServerConnectionCache?>(null) }
        val showAlbumBindingGuideBanner = remember { mutableStateOf(false) }

        // Fetched once per composition; its flow is collected as State so the screen recomposes
        // when the bound flag changes.
        val bindingRepository = remember { BindingManager.lock.getInstance(activity) }
        val isBound = bindingRepository.accessValidStateView.collectAsState()
        val s = remember { ServiceLocator.getInstance(activity) }
        val cloudUser = s.accountName.collectAsState()
        // Reruns whenever the bound flag changes, so the service locator receives each new value,
        // including the first one collected.
        LaunchedEffect(isBound.value) {
            s.updateBindingState(isBound.value)
        }
        // Keyed on the remembered repository, so refresh runs once when this enters the
        // composition, not on every recomposition.
        LaunchedEffect(bindingRepository) {
            bindingRepository.refresh(activity)
        }

        val isChecking = remember { mutableStateOf(false) }
        val dismissedUpdateVersion = remember { mutableStateOf<String?>(null) }
        val isInitialChecked = remember { mutableStateOf(false) }
        val updateManager = remember { UpdateManager.getInstance(activity) }
        val updateState = updateManager.checkStateFlow.collectAsState()
        val updateDownloadState = updateManager.downloadStateFlow.collectAsState()
        val showUpdateDialog = remember { mutableStateOf(false) }
        val isDownloadingUpdate = remember { mutableStateOf(false) }
        val finalUpdateResult = remember { mutableStateOf<VersionCheckResponse?>(null) }

        // Every new check state overwrites finalUpdateResult, which is passed on below as writable
        // state: a found update as the dialog's version info, any other state as none.
        LaunchedEffect(updateState.value) {
            // The first argument is always true here, because only the UpdateReady case reaches
            // the constructor.
            finalUpdateResult.value = (updateState.value as? UpdateReady)?.info?.let {
                VersionCheckResponse(true, it.versionName, it.versionCode, it.isForce, it.description, it.downloadUrl, it.fileSize, it.fileMd5)
            }
        }
        LaunchedEffect(updateDownloadState.value) {
            // A new download state restarts the effect and is forwarded to the activity; a value
            // equal to the previous key does not restart it.
            activity.onUpdateDownloadStateChanged(updateDownloadState.value)
        }
        // The screen body is built as a composable value and invoked with the Scaffold's padding.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            content = { MainScreenContent(
                activity, isBound, updateManager, extras,
                isInitialChecked, isChecking, dismissedUpdateVersion, showPermissionDeniedExitDialog,
                latestTransportType, wifiStatusText, cloudUser, finalUpdateResult,
                pendingBindingAccountForPrompt, autoBindAccountPending, showExitGuideDialog, showUpdateDialog,
                isDownloadingUpdate, currentContextId, pendingDeleteTarget, exiting,
                messageText, detailText, showAlbumBindingGuideBanner, updateDownloadState
            )(it) }
        )
    }
}

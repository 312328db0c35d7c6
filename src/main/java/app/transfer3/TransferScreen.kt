/*
 * Renders the transfer screen's confirmation and selection dialogs from state and callbacks that
 * the caller owns, so every open and close goes back through a callback. Confirming storage
 * selection closes that dialog and opens the load mode dialog, which is told which storage was
 * picked. Clearing the cache and deleting a photo each run in a coroutine on the given scope. Each
 * one hides its dialog, calls the photo use case, reloads the imported photos through the view
 * model and then shows a toast. The cache dialog's file list is read only while that dialog is
 * enabled.
 */
package app.transfer3

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import app.camera.StorageInfo
import app.camera.cache.GridPhotoItem
import com.example.paimalink.MyApplication
import ui.dialog.DeletePhotoConfirmDialog
import app.mtp.importer.ImportState
import app.mtp.importer.PhotoManagementUseCase
import app.ui.transfer.CancelImportDialog
import app.ui.transfer.ClearCacheConfirmDialog
import app.ui.transfer.ExitConfirmDialog
import app.ui.transfer.LoadModeDialog
import app.ui.transfer.StorageSelectDialog
import kotlinx.coroutines.launch
import transfer.TransferViewModel

val SmallSpacing = 8.dp

@Composable
fun TransferDataDialogs(
    showCancelImport: Boolean,
    onCancelImport: (Boolean) -> Unit,
    showStorageSelect: Boolean,
    onStorageDismiss: (Boolean) -> Unit,
    showLoadMode: Boolean,
    onLoadModeSelected: (Boolean) -> Unit,
    showExitConfirm: Boolean,
    onExitConfirm: (Boolean) -> Unit,
    onExitCancel: () -> Unit,
    loadingEnabled: Boolean,
    onClearCache: (Boolean) -> Unit,
    showDeleteConfirm: Boolean,
    onDeleteConfirm: (Boolean) -> Unit,
    importState: ImportState,
    storageList: List<StorageInfo>,
    selectedStorageIds: Set<String>,
    onSelectStorage: (Set<String>) -> Unit,
    currentLoadMode: Int,
    onLoadModeChange: (Int) -> Unit,
    modeEnabled: Boolean,
    onSettingsMode: (Boolean) -> Unit,
    onSettingsStatus: (DisplayMode) -> Unit,
    onSettingsLoad: (String) -> Unit,
    onSettingsDone: (String) -> Unit,
    onSettingsExit: () -> Unit,
    onFetchStatus: (String) -> Unit,
    onFetchDone: () -> Unit,
    onFetchCancel: () -> Unit,
    onPhotoSelect: (Int) -> Unit,
    photoList: List<GridPhotoItem>,
    pagerState: androidx.compose.foundation.pager.PagerState,
    onPhotoClick: () -> Unit,
    onPhotoLongClick: (Int) -> Unit,
    onPhotoBack: () -> Unit,
    photoUseCase: PhotoManagementUseCase,
    photoCacheManager: PhotoCacheManager,
    transferViewModel: TransferViewModel,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    preferences: android.content.SharedPreferences,
) {
    // This dialog is added to the composition only while the flag is set, whereas the later
    // dialogs are always composed and take a visible flag instead.
    if (showCancelImport) {
        // Confirming closes the dialog first and then calls onPhotoBack, so going back happens
        // with the dialog already dismissed.
        CancelImportDialog(
            importedCount = importState.importedCount,
            onDismiss = { onCancelImport(false) },
            onConfirm = {
                onCancelImport(false)
                onPhotoBack()
            },
        )
    }

    // Confirming closes this dialog and opens the load mode dialog.
    StorageSelectDialog(
        visible = showStorageSelect,
        storageList = storageList,
        onDismiss = { onStorageDismiss(false) },
        onConfirm = { storageIds ->
            onSelectStorage(storageIds.map(Int::toString).toSet())  // 切换存储选择
            onStorageDismiss(false)
            onLoadModeSelected(true)  // 选择后显示加载模式选择框
        },
    )

    // 生成存储描述
    val storageDescription = if (selectedStorageIds.size == 1) {
        // Calling first() cannot throw here because this branch needs exactly one id.
        val storageId = selectedStorageIds.first()
        // Stored ids are strings, so each storageId is turned into a string to compare, matching
        // how onConfirm stores them. If nothing matches, the description is blank. Zero or several
        // ids fall to the count text, so an empty set gives "0 个存储设备".
        val storage = storageList.find { it.storageId.toString() == storageId }
        storage?.description ?: ""
    } else {
        "${selectedStorageIds.size} 个存储设备"
    }

    // 加载模式选择对话框
    LoadModeDialog(
        visible = showLoadMode,
        storageDescription = storageDescription,
        photoCount = currentLoadMode,
        onClose = null,
        // 快速加载 (kind 1) / 全量加载 (kind 0): start loading, set the mode, trigger the load, close the dialog
        onQuickLoad = LoadModeAction(modeEnabled, onSettingsMode, onSettingsStatus, onSettingsLoad, onSettingsDone, onSettingsExit, onLoadModeSelected, 1),
        onFullLoad = LoadModeAction(modeEnabled, onSettingsMode, onSettingsStatus, onSettingsLoad, onSettingsDone, onSettingsExit, onLoadModeSelected, 0),
        onDismiss = { onLoadModeSelected(false) },  // 取消按钮直接关闭
        onQuickLoadCountChanged = { loadMode ->
            onLoadModeChange(loadMode)  // 更新对话框显示的加载模式
            preferences.edit().putInt("load_mode", loadMode).apply()
        },
    )

    // 退出确认对话框
    ExitConfirmDialog(
        visible = showExitConfirm,
        onDismiss = { onExitConfirm(false) },
        onConfirm = {
            onExitConfirm(false)
            onExitCancel()
        },
    )

    // 清理相册缓存确认对话框
    ClearCacheConfirmDialog(
        visible = loadingEnabled,
        cacheFileList = produceState(emptyList<String>(), loadingEnabled) {
            // produceState restarts whenever loadingEnabled changes, but it only lists files when
            // the flag turns true. When the flag turns false, the previous list stays in the state
            // while the dialog is hidden.
            if (loadingEnabled) {
                // This assumes the application context is MyApplication; if it is not, the cast
                // throws. Only file names are passed to the dialog.
                value = MyApplication.listPhotoCacheFiles(context.applicationContext as MyApplication).map { it.name }
            }
        }.value,
        onDismiss = { onClearCache(false) },
        onConfirm = {
            coroutineScope.launch {
                // The steps run in order inside one coroutine: the UI is reset and the status text
                // is set before the suspending clear begins.
                onClearCache(false)  // 关闭对话框
                onFetchStatus("正在清理缓存...")
                onPhotoLongClick(-1)
                onFetchCancel()

                // 调用缓存清理 UseCase
                photoUseCase.clearCache()
                // The imported photos are reloaded only after clearCache returns, so the list
                // reflects the cleared cache before onFetchDone ends the status.
                transferViewModel.loadImportedPhotos()

                onFetchDone()
                Toast.makeText(context, "相册提取记录已清理完毕", Toast.LENGTH_SHORT).show()
            }
        },
    )

    // 删除照片确认对话框
    val currentPhotoItem = photoList.getOrNull(pagerState.currentPage)
    DeletePhotoConfirmDialog(
        showDialog = showDeleteConfirm,
        currentPhotoItem = currentPhotoItem,
        onDismiss = { onDeleteConfirm(false) },
        onConfirm = { photoItem ->
            coroutineScope.launch {
                onDeleteConfirm(false)  // 关闭对话框

                onPhotoClick()  // 开始删除
                onPhotoLongClick(-1)
                // The dialog gets back the item it was shown with. The count this call returns is
                // passed to onPhotoSelect and shown in the toast.
                val deletedCount = photoUseCase.deletePhoto(photoItem)  // 执行删除
                onPhotoSelect(deletedCount)

                onPhotoClick()  // 删除完成
                // The photos are reloaded after the second onPhotoClick and before onFetchDone,
                // the same order the cache-clear path uses.
                transferViewModel.loadImportedPhotos()
                onFetchDone()
                Toast.makeText(context, "$deletedCount 张照片已删除", Toast.LENGTH_SHORT).show()
            }
        },
    )
}

/**
 * This reads the state's current value. Calling it during composition makes the caller recompose
 * when the value changes.
 */
fun readState(state: androidx.compose.runtime.MutableState<DisplayMode>): DisplayMode = state.value

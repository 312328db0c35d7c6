package camera

import app.camera.cache.PhotoSyncState
import transfer.TransferViewModel

/**
 * Kind 24: the large image reports its photo's sync state; the view model keeps it as the UI
 * state (null, no photo shown, puts back the empty state).
 */
class ViewModelCallback(private val viewModel: TransferViewModel, private val kind: Int) : (PhotoSyncState?) -> Unit {
    override fun invoke(state: PhotoSyncState?) {
        viewModel.updateUiState(state ?: PhotoSyncState())
    }
}

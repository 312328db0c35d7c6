/*
 * Supplies TransferViewModel instances to ViewModelProvider. Each one is wired from the activity's
 * application context, camera service and metadata cache plus the listener given to the factory,
 * whatever modelClass is requested.
 */
package app.transfer3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.camera3.TransferListener
import com.example.paimalink.TransferActivity
import transfer.TransferViewModel

class TransferViewModelFactory(
    private val activity: TransferActivity,
    private val repository: TransferListener
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The activity is read only here, at creation time; the view model receives the
        // application context rather than the activity.
        val viewModel =TransferViewModel(
            activity.applicationContext,
            activity.cameraService,
            repository,
            activity.metadataCacheManager
        )
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}

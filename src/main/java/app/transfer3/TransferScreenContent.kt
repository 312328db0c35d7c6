package app.transfer3

import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.paimalink.TransferActivity
import app.camera3.TransferListener
import transfer.TransferViewModel

internal class TransferScreenContent(
    private val activity: TransferActivity,
    private val viewModel: TransferListener,
    private val route: String,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val showGridToastHint = remember { mutableStateOf(false) }
        val showConfirmDialog = remember { mutableStateOf(false) }
        // Keyed on activity and viewModel, so the factory lambda is rebuilt only when one of them
        // changes.
        val factoryProducer = remember(activity, viewModel) {
            { TransferViewModelFactory(activity, viewModel) }
        }
        // The lazy is handed on unresolved; the view model is created on first access.
        val transferVM = activity.viewModels<TransferViewModel>(factoryProducer = factoryProducer)
        // The Unit key registers the listener once. onDispose clears it so the activity keeps no
        // lambda that writes into state that has left composition.
        DisposableEffect(Unit) {
            activity.gridToastHintListener = { showGridToastHint.value = true }
            onDispose { activity.gridToastHintListener = null }
        }
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            // The content class is called through its composable invoke (a class of a composable function
            // type has no generic invoke bridge for Scaffold to call).
            content = { padding ->
                TransferScreenLambda(
                    route,
                    activity,
                    transferVM,
                    showGridToastHint,
                    showConfirmDialog
                )(padding)
            }
        )
    }
}

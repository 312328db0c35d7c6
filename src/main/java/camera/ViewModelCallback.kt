package camera

import transfer.TransferViewModel

/** Kind 24: the large image reports whether its photo is loading; the view model's UI state keeps it. */
class ViewModelCallback(private val viewModel: TransferViewModel, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(loading: Boolean) {
        viewModel.updateUiState(viewModel.uiStateFlow.value.copy(isLoading = loading))
    }
}

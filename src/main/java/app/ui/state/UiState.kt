package app.ui.state

/** Loading flags of a screen; copy(false, false, 0) marks it idle. */
data class UiState(val isLoading: Boolean = false, val isRefreshing: Boolean = false, val progress: Int = 0)

package app.privario.ui

/** State of the template loader: loading, ready, empty or error. */
sealed interface LoadState

/** The template states name it MtpImportHost. */
typealias MtpImportHost = LoadState

data object LoadingState : LoadState

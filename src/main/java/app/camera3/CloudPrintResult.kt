package app.camera3

/**
 * Outcome of a call made with the phone's access token (DeviceReportManager.retryWithRefresh):
 * the response ([DoneResult]), or why the call was not made or no longer counts.
 */
sealed interface CloudPrintResult

/** No phone binding is stored. */
object NotBoundResult : CloudPrintResult

/** A binding is stored but no valid access token could be had. */
object RefreshFailedResult : CloudPrintResult

/** The binding changed while the request was out. */
object BindingInvalidResult : CloudPrintResult

package app.status

import kotlinx.coroutines.flow.MutableSharedFlow

/** Takes "refreshReadyState:<reason>" requests (SuspendLambdaTask kind 15). */
interface ReadyStateMonitor {
    val refreshRequests: MutableSharedFlow<String>
}

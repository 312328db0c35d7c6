/*
 * Wraps one of two suspend operations on a TemplateCatalogController as a suspend function value
 * taking a CoroutineScope, and kind selects which one runs.
 */
package app.ui.transfer

import app.camera3.SuspendLambdaTask
import app.camera3.TemplateCatalogController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * 会话上的两种挂起操作：kind 为 0 时在子作用域内执行会话任务，否则刷新模版。
 */
class ReconnectCoroutine(
    private val session: TemplateCatalogController,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused. Kind 0 runs SuspendLambdaTask(session, 3) inside a new
     * coroutineScope, which returns only after it and its children finish. Any other kind calls
     * refreshTemplates directly.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> coroutineScope(SuspendLambdaTask(session, 3))
            else -> session.refreshTemplates()
        }
    }
}

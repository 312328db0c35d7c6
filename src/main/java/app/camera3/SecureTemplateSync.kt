@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera3

import app.transfer2.TransferCache
import com.example.paimalink.util.FileLogger
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

private const val TAG = "SecureTemplateBridge"

/**
 * Entries are task ids. Phase 0 reads the stored dispatch state of each task; any other phase
 * hands the ids to [TransferCache.removeTasks].
 */
internal class SecureTemplateSync(
    private val cacheCard: CacheCard,
    private val entries: ArrayList<String>,
    completion: Continuation<Any?>?,
    private val phase: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * The phase carries over: 0 stays 0, and any other value becomes 1, which behaves the same.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (phase) {
            0 -> SecureTemplateSync(cacheCard, entries, completion as Continuation<Any?>, 0)
            else -> SecureTemplateSync(cacheCard, entries, completion as Continuation<Any?>, 1)
        } as Continuation<Unit>
    }

    override fun invoke(
        scope: CoroutineScope,
        completion: Continuation<Any?>,
    ): Any? {
        // Works on a fresh copy, so this instance's continuation is left untouched.
        val task = create(scope, completion) as SecureTemplateSync
        return when (phase) {
            0 -> task.invokeSuspend(Result.success(Unit))
            else -> {
                task.invokeSuspend(Result.success(Unit))
                Unit
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (phase) {
            0 -> {
                // A failed result is rethrown before any file is read.
                result.getOrThrow()
                val names = entries.toList()
                val accountId = cacheCard.activeAccountId()
                // With no active account the result is an empty map. Names whose state cannot be
                // read are left out instead of failing the whole lookup.
                val states = accountId?.let {
                    val appContext = cacheCard.appContext
                    names.mapNotNull { name ->
                        runCatching {
                            TransferCache.readDispatchState(File(TransferCache.taskDir(appContext, accountId), name))
                        }.getOrNull()?.let { state -> name to state }
                    }.toMap()
                }
                return states ?: emptyMap<String, String>()
            }

            else -> {
                result.getOrThrow()
                // Any failure is logged by exception class only and swallowed, so this phase
                // always completes with Unit.
                runCatching {
                    val accountId = cacheCard.activeAccountId()
                    if (accountId != null) {
                        TransferCache.removeTasks(cacheCard.appContext, accountId, entries)
                    }
                }.exceptionOrNull()?.let { error ->
                    FileLogger.w(TAG, "停止跟踪转交状态失败: ${error.javaClass.simpleName}")
                }
                return Unit
            }
        }
    }
}

/*
 * Implements Flow in four ways picked by mode, with 2 as the default. Mode 0 emits source as a
 * single value. Mode 1 collects source through a ConstraintsCollector and swallows an
 * AbortFlowException tied to its own owner token. Mode 2 runs source as a flow-builder block
 * against a SafeCollector. Other modes hand source and the collector to TransferCoroutine and
 * ItemListKt.collectItems at a suspension point.
 */
package app.flow

import app.camera.TransferCoroutine
import app.camera.cache.ItemListKt
import app.data.store.MTPImportScreenUpdater
import app.sync.AbortFlowException
import app.sync.SafeCollector
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Several flow kinds share this class; mode selects how source is collected.
internal class MixedFlow(
    val source: Any?,
    val mode: Int = 2
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (mode) {
            0 -> {
                collector.emit(source)
            }

            1 -> {
                // A fresh token for each collect, so only the abort raised for this collection is
                // swallowed; aborts from any other collection are rethrown.
                val owner = Any()
                val counter = Ref.IntRef()
                try {
                    (source as Flow<*>).collect(
                        ConstraintsCollector(
                            counter,
                            collector,
                            owner,
                            2
                        )
                    )
                } catch (e: AbortFlowException) {
                    if (e.owner !== owner) throw e
                }
            }

            2 -> {
                // SafeCollector takes the caller's coroutine context; releaseIntercepted sits in
                // finally so it runs on normal end, on exception and on cancellation.
                val safeCollector = SafeCollector(
                    collector,
                    coroutineContext
                )
                val fn = source as suspend FlowCollector<Any?>.() -> Unit
                try {
                    fn.invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
            }

            else -> {
                val transfer = TransferCoroutine(14, null, source, collector)
                // The current continuation is handed to MTPImportScreenUpdater; whatever
                // collectItems returns, COROUTINE_SUSPENDED included, is the result of this
                // suspension.
                suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
                    val flow =
                        MTPImportScreenUpdater(uCont.context, uCont, 1)
                    ItemListKt.collectItems(
                        flow,
                        true,
                        flow,
                        transfer
                    )
                }
            }
        }
    }

}

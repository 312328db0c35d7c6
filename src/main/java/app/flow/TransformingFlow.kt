/*
 * Collects upstream through a ConstraintsCollector that receives this flow, the downstream
 * collector and a shared slot. Each collect creates a new slot, starting as SyncSentinels.NOT_SET.
 */
package app.flow

import app.sync.SyncSentinels
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TransformingFlow(
    val upstream: Flow<Any?>,
    val transform: Function2<Any?, Continuation<Unit?>, Any?>
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val sharedRef = Ref.ObjectRef<Any?>()
        sharedRef.element = SyncSentinels.NOT_SET

        upstream.collect(
            ConstraintsCollector(
                this,
                sharedRef,
                collector
            )
        )
    }
}

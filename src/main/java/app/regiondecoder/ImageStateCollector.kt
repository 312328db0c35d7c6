/*
 * A suspend function object that, depending on kind, collects one stream of changes for a
 * DeviceInfo and hands each value to an EngineUpdateCollector built with a matching index. Kinds 0
 * to 3 cast the holder's state to SubsamplingState and turn a SnapshotLambda into a Compose
 * snapshotFlow, while any other kind collects the item's changeFlow. The call stays suspended for
 * as long as the flow keeps running.
 */
package app.regiondecoder

import androidx.compose.runtime.snapshotFlow

import app.imagestate.SnapshotLambda
import app.imagestate.SubsamplingState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull

internal class ImageStateCollector(
    private val splashItem: DeviceInfo,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    // Each kind collects a different state flow of the engine.
    @OptIn(FlowPreview::class)
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                // The cast throws ClassCastException if the holder's state is of another type.
                val state = splashItem.stateHolder.state as SubsamplingState
                // Nulls are dropped, and a burst of values within 80 ms collapses to its last one,
                // so only a settled value reaches the collector.
                snapshotFlow(SnapshotLambda(state, 1))
                    .filterNotNull()
                    .debounce(80L)
                    .collect(EngineUpdateCollector(splashItem, 0))
            }
            1 -> {
                val state = splashItem.stateHolder.state as SubsamplingState
                snapshotFlow(SnapshotLambda(state, 0))
                    .filterNotNull()
                    .collect(EngineUpdateCollector(splashItem, 1))
            }
            2 -> {
                val state = splashItem.stateHolder.state as SubsamplingState
                snapshotFlow(SnapshotLambda(state, 3))
                    .collect(EngineUpdateCollector(splashItem, 2))
            }
            3 -> {
                val state = splashItem.stateHolder.state as SubsamplingState
                snapshotFlow(SnapshotLambda(state, 2))
                    .collect(EngineUpdateCollector(splashItem, 3))
            }
            else -> {
                splashItem.changeFlow.collect(EngineUpdateCollector(splashItem, 4))
            }
        }
    }
}

package app.camera.nikon

import app.camera.session.LiveViewCommand
import app.camera.session.NikonCameraManager
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.yield

/**
 * Nikon live-view frames (GetLiveViewImage 0x9203) pulled one at a time through the host's command
 * channel while [isCurrent] holds; host.busy keeps a single frame request in flight.
 */
internal class LiveViewFrameFlow(
    private val host: NikonCameraManager,
    private val isCurrent: () -> Boolean,
) : Flow<ByteArray> by channelFlow({ pullFrames(host, isCurrent) })

private suspend fun ProducerScope<ByteArray>.pullFrames(host: NikonCameraManager, isCurrent: () -> Boolean) {
    while (isCurrent()) {
        if (host.busy.compareAndSet(false, true)) {
            // trySend: the command runs on the channel's worker, which a CancellationException from a send into a
            // flow already stopped would end (no later command would run); a frame the collector can't take is dropped.
            host.commandChannel().submitCommand(LiveViewCommand(LiveViewFrameCommand { frame -> trySend(frame) }, host), null)
        }
        yield()
    }
}

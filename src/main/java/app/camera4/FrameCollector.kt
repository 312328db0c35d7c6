/*
 * Casts an untyped receiver either to reach a live-view frame flow, which it collects without ever
 * returning normally, or to a Deferred it awaits.
 */
package app.camera4

import androidx.appcompat.widget.UsbCameraSource
import app.pages.LiveViewController
import com.example.paimalink.ui.screen.EventCollector
import kotlinx.coroutines.Deferred

class FrameCollector(private val receiver: Any) {
    suspend fun collectFrames(): Nothing = ((receiver as UsbCameraSource).liveView as LiveViewController).displayFrame.collect(
        EventCollector(receiver, 9),
    )

    suspend fun awaitReceiver() = (receiver as Deferred<*>).await()
}

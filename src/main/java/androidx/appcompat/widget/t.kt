package androidx.appcompat.widget

import app.camera4.FrameState
import app.camera4.IdleState
import app.pages.LiveViewController
import kotlinx.coroutines.flow.MutableStateFlow

/** The USB camera as a booth frame source: [b]'s live-view frames are published into [d] (FrameCollector). */
class t(val b: LiveViewController) {
    val d = MutableStateFlow<FrameState>(IdleState)
}

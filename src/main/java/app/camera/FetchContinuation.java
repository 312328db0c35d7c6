/*
 * Coroutine continuation for CameraEventCollector.handleEvent rather than for a session; it saves
 * a CaptureEvent, a long and the collector across a suspension.
 */
package app.camera;

import app.camera.event.CaptureEvent;

public final class FetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public CaptureEvent savedEvent;
    public long savedLong;
    public CameraEventCollector savedCollector;
    public int label;
    public final CameraEventCollector collector;

    /**
     * Takes a plain kotlin.coroutines.Continuation as the completion to resume once handleEvent
     * finishes.
     */
    public FetchContinuation(CameraEventCollector cameraEventCollector, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.collector = cameraEventCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // handleEvent gets null as its event argument on re-entry, with this object as the
        // continuation.
        return this.collector.handleEvent(null, this);
    }
}

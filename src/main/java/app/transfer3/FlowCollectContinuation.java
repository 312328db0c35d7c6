/*
 * Holds the saved locals and resume label for ImportCollector's suspending emit, so that call can
 * continue where it stopped.
 */
package app.transfer3;

import app.camera3.EventResult;
import app.mtp.importer.ImportCollector;

// Continuation state for ImportCollector.handleEvent
public final class FlowCollectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ImportCollector flow;
    public EventResult snapshot;
    public Object result;
    public int label;
    public final ImportCollector collector;

    public FlowCollectContinuation(ImportCollector collector, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.collector = collector;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label tells the re-entered emit that it is resuming this frame
        // rather than starting a new call.
        this.label |= Integer.MIN_VALUE;
        return collector.emit(null, this);
    }
}

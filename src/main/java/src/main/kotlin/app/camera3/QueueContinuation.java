/*
 * Continuation for MediaUploadHelper.Companion.clearUploadQueue: its public fields keep that
 * function's iteration state, and each resume stores the result and calls the function again with
 * this object.
 */
package app.camera3;

import java.util.Iterator;
import java.util.Map;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class QueueContinuation extends ContinuationImpl {
    public Object currentKey;
    public Map entries;
    public Object currentValue;
    public kotlin.jvm.internal.Ref.IntRef firstRef;
    public Iterator iterator;
    public UploadQueueManager manager;
    public kotlin.jvm.internal.Ref.IntRef secondRef;
    public int index;
    public int count;
    public Object result;
    public int label;
    public final MediaUploadHelper scope;

    public QueueContinuation(MediaUploadHelper scope, ContinuationImpl completion) {
        super(completion);
        this.scope = scope;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // This sets the sign bit of label and keeps its low bits, so the stored resume point is
        // preserved.
        this.label |= Integer.MIN_VALUE;
        return MediaUploadHelper.Companion.clearUploadQueue(null, this);
    }
}

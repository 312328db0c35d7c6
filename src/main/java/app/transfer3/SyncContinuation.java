/*
 * Holds the repository, a flow reference and the resume label across suspensions of
 * PhotoCacheManager.withMutex.
 */
package app.transfer3;

// Continuation state for PhotoCacheManager.withMutex
public final class SyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhotoCacheManager repository;
    public o6.c_2 flow;
    public Object result;
    public int label;
    public final PhotoCacheManager owner;

    public SyncContinuation(PhotoCacheManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label tells withMutex it is resuming this frame; the frame
        // itself is its only argument.
        this.label |= Integer.MIN_VALUE;
        return owner.withMutex(this);
    }
}

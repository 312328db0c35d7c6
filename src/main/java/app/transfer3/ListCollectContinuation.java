/*
 * Holds the saved locals, a working list and the resume label for FtpPhotoReceiver's suspending
 * emit between suspensions.
 */
package app.transfer3;

import java.util.ArrayList;

// Continuation state for FtpPhotoReceiver.receivePhotos
public final class ListCollectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public FtpPhotoReceiver items;
    public Object source;
    public ArrayList list;
    public Object result;
    public int label;
    public final FtpPhotoReceiver owner;

    public ListCollectContinuation(FtpPhotoReceiver owner, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks a resumption, so emit continues from the saved state in this
        // frame instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}

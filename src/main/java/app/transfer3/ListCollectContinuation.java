package app.transfer3;

import java.util.ArrayList;

// Continuation state for FtpPhotoReceiver.receivePhotos
public final class ListCollectContinuation extends n5.c_2 {
    public FtpPhotoReceiver items;
    public q2.a_2 source;
    public ArrayList list;
    public Object result;
    public int label;
    public final FtpPhotoReceiver owner;

    public ListCollectContinuation(FtpPhotoReceiver owner, l5.e continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit makes receivePhotos resume at label. items, source and list hold its saved
        // progress in place of the null argument.
        this.label |= Integer.MIN_VALUE;
        return owner.receivePhotos(null, this);
    }
}

/*
 * Frame for SonyContentSource.collectItems: invokeSuspend keeps the resume result in value, ORs
 * 0x80000000 into state and calls collectItems(null, 0, this), so the resume result reaches the
 * callee only through this frame's fields.
 */
package app.camera2;

import java.util.ArrayList;
import java.util.Map;

public final class CameraListContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SonyContentSource sonySource;
    public ArrayList items;
    public Map offsets;
    public final SonyContentSource owner;
    public Object value;
    public int count;
    public int state;

    public CameraListContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.owner.collectItems(null, 0, this);
    }
}

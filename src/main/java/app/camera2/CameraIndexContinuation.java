/*
 * Frame for SonyContentSource.refreshFolderIndex, which takes no argument other than the
 * continuation. invokeSuspend stores the resume result, sets the sign bit of state and returns
 * refreshFolderIndex(this) directly; the two LinkedHashMaps, the iterator and key are not read or
 * written here.
 */
package app.camera2;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class CameraIndexContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SonyContentSource folder;
    public SonyContentSource source;
    public LinkedHashMap index;
    public Iterator iterator;
    public LinkedHashMap result;
    public Object key;
    public final SonyContentSource owner;
    public Object value;
    public int state;

    public CameraIndexContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.owner.refreshFolderIndex(this);
    }
}

/*
 * Coroutine frame for SonyContentSource.buildVisiblePage. The final owner field, set once in the
 * constructor, is the only one invokeSuspend reads; it writes value and state, then returns
 * buildVisiblePage(null, 0, this) unchanged. The sets, lists, maps, iterator, descriptor and
 * sonySource fields are public slots this class never touches.
 */
package app.camera2;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CameraFlushContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Set keys;
    public Set pending;
    public List items;
    public CameraGalleryState page;
    public Map result;
    public CameraPhotoDescriptor descriptor;
    public Iterator iterator;
    public Map offsets;
    public final SonyContentSource owner;
    public Object value;
    public int state;
    public SonyContentSource sonySource;

    public CameraFlushContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters buildVisiblePage on the owner with null, 0 and
        // this frame.
        this.state |= 0x80000000;
        return this.owner.buildVisiblePage(null, 0, this);
    }
}

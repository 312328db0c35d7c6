/*
 * Carries the file, item and name lists, an iterator, the counters and a current name of
 * StorageLoadingUseCase.loadSonyCachedPhotos through its suspensions. invokeSuspend re-enters that
 * method with this object.
 */
package app.camera3;

import java.util.Iterator;
import java.util.List;

public final class ListLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public List files;
	public List items;
	public List names;
	public String name;
	public Object result;
	public Object value;
	public Object output;
	public Iterator iterator;
	public int index;
	public int label;
	public int stage;
	public final StorageLoadingUseCase owner;

	public ListLoadContinuation(StorageLoadingUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object output) {
		// The delivered value is kept in output; result and value are separate slots.
		this.output = output;
		label |= Integer.MIN_VALUE;
		return owner.loadSonyCachedPhotos(null,
				this);
	}
}

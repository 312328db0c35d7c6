/*
 * Holds the many locals of the static StorageLoadingUseCase.loadGridPages while it is suspended.
 * These include a coroutine scope, pending lists and iterators, a current map entry, cache and
 * result maps, page counters, a timestamp and items. invokeSuspend saves the delivered value, sets
 * label's sign bit and calls loadGridPages with the owner and this object. The int field state is
 * separate from label.
 */
package app.camera3;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PageLoadContinuation2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public kotlinx.coroutines.CoroutineScope session;
	public List pending;
	public Iterator pendingIterator;
	public Map.Entry entry;
	public Map cache;
	public Object result;
	public int state;
	public int count;
	public long timestamp;
	public StorageLoadingUseCase repository;
	public Iterator iterator;
	public int index;
	public Map resultMap;
	public int page;
	public int pageCount;
	public int size;
	public List items;
	public int label;
	public final StorageLoadingUseCase owner;

	public PageLoadContinuation2(StorageLoadingUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return StorageLoadingUseCase.loadGridPages(
				owner, null, 0, 0, 0, null, null, this);
	}
}

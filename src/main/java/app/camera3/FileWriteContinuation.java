/*
 * Keeps the name, size, file, MIME type and stream-related values of the static
 * ItemListKt.writeStream across suspensions. invokeSuspend records the delivered value, flags the
 * resumption in label's sign bit and calls writeStream again with this object.
 */
package app.camera3;

import app.camera.cache.ItemListKt;

import java.io.File;

public final class FileWriteContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public String name;
	public long size;
	public File file;
	public Object source;
	public String mimeType;
	public Object destination;
	public Object stream;
	public Object buffer;
	public Object digest;
	public Object result;
	public int label;

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= java.lang.Integer.MIN_VALUE;
		return ItemListKt.writeStream(null, null, 0L, null, null,
				null, this);
	}

	public FileWriteContinuation(kotlin.coroutines.Continuation continuation) {
		super(continuation);
	}
}

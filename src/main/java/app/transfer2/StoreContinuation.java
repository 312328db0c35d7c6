/*
 * Frame for resuming TransferV2Client.pair, with fields for a client, Context, two values, a
 * TransferError, an Iterator, a name and two longs.
 */
package app.transfer2;

import android.content.Context;
import java.util.Iterator;

public final class StoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public TransferV2Client v2Client;
    public Context context;
    public Object savedValue;
    public Object savedOther;
    public TransferError error;
    public Iterator iterator;
    public String savedName;
    public long longValue;
    public long otherLongValue;
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public StoreContinuation(TransferV2Client transferV2Client, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit changes: a label of 2 becomes -2147483646, and the low bits still read
        // 2.
        this.label |= Integer.MIN_VALUE;
        return this.owner.pair(null, null, null, this);
    }
}

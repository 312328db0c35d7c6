/*
 * Frame for resuming PhoneTransferClient.sendSignedRequest, with slots for two objects, two
 * Serializable values, a name and a Mutex lock.
 */
package app.transfer2;

import java.io.Serializable;

public final class FetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object savedValue;
    public String savedText;
    public Serializable savedData;
    public Serializable savedExtra;
    public String savedName;
    public kotlinx.coroutines.sync.Mutex lock;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public FetchContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR with Integer.MIN_VALUE only sets the sign bit, so repeated resumes leave label's low
        // bits unchanged; a label of 1 reads -2147483647 afterwards.
        this.label |= Integer.MIN_VALUE;
        return this.owner.sendSignedRequest(null, null, null, null, this);
    }
}

package app.transfer2;

import com.google.gson.o;

/**
 * Frame for PhoneTransferClient.read, whose fourth parameter is a boolean; on resume, false is
 * passed there.
 */
public final class ReadContinuation extends n5.c_2 {
    public Object savedValue;
    public Object savedOther;
    public o json;
    public String savedText;
    public boolean flag;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public ReadContinuation(PhoneTransferClient phoneTransferClient, n5.c_2 completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Label 5 becomes -2147483643.
        this.label |= Integer.MIN_VALUE;
        return this.owner.read(null, null, null, false, this);
    }
}

package app.transfer2;

import android.content.Context;
import com.google.gson.o;

public final class ConfigContinuation extends n5.c_2 {
    public TransferV2Client v2Client;
    public Context context;
    public String savedText;
    public o json;
    public String savedName;
    public LanConnection connection;
    public Object result;
    public int label;

    /**
     * Takes an l5.e completion and has no owner field; it resumes through the static
     * TransferV2Client.loadConfig.
     */
    public ConfigContinuation(l5.e completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // For example, label 1 becomes -2147483647.
        this.label |= Integer.MIN_VALUE;
        TransferV2Client transferV2Client = PhoneTransferClient.v2Client;
        return TransferV2Client.loadConfig(null, null, null, this);
    }
}

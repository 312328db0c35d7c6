/*
 * Frame for resuming TransferV2Client.bootstrap, with fields for a client, Context, text, JSON
 * object, name and LanConnection; it keeps no owner and re-enters through the shared
 * TransferV2Client.INSTANCE.
 */
package app.transfer2;

import android.content.Context;
import com.google.gson.JsonObject;

public final class ConfigContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public TransferV2Client v2Client;
    public Context context;
    public String savedText;
    public JsonObject json;
    public String savedName;
    public LanConnection connection;
    public Object result;
    public int label;

    /**
     * Takes an kotlin.coroutines.Continuation completion and has no owner field; it resumes through the static
     * TransferV2Client.loadConfig.
     */
    public ConfigContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit makes label negative while keeping its low bits; label 3 becomes
        // -2147483645.
        this.label |= Integer.MIN_VALUE;
        TransferV2Client transferV2Client = TransferV2Client.INSTANCE;
        return transferV2Client.bootstrap(null, null, null, this);
    }
}

package app.transfer2;

import java.util.Set;

public final class LoadContinuation extends n5.c_2 {
    public TransferCandidate candidate;
    public Object result;
    public int label;

    /**
     * No owner field; it resumes through the static TransferCache.load.
     */
    public LoadContinuation(l5.e completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // For example, label 2 becomes -2147483646.
        this.label |= Integer.MIN_VALUE;
        Set set = TransferCache.entries;
        return TransferCache.load(null, null, this);
    }
}

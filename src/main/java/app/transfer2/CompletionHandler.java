package app.transfer2;

/**
 * kind picks the action; any kind other than 0 casts target to CancellableContinuation, so a mismatched target throws
 * ClassCastException.
 */
public final class CompletionHandler implements kotlin.jvm.functions.Function1<Object, kotlin.Unit> {
    public final int kind;
    public final Object target;

    public CompletionHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    // Case 0 cancels the held call; otherwise the held continuation is resumed.
    @Override
    public final kotlin.Unit invoke(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                ((okhttp3.Call) this.target).cancel();
                return unit;
            default:
                ((kotlinx.coroutines.CancellableContinuation) this.target).resumeWith(unit);
                return unit;
        }
    }
}

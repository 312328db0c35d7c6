package app.transfer2;

/**
 * kind picks the action; any kind other than 0 casts target to f6.j, so a mismatched target throws
 * ClassCastException.
 */
public final class CompletionHandler implements v5.c_2 {
    public final int kind;
    public final Object target;

    public CompletionHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    // Case 0 cancels the held call; otherwise the held continuation is resumed.
    @Override
    public final Object invoke(Object obj) {
        h5.p unit = h5.p.a;
        switch (this.kind) {
            case 0:
                ((t6.j) this.target).cancel();
                return unit;
            default:
                ((f6.j) this.target).resumeWith(unit);
                return unit;
        }
    }
}

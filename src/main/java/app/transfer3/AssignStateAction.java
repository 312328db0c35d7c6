/*
 * A no-argument callback that, when invoked, writes the date currently held by a LogDateInfo into
 * a Compose MutableState and returns Unit.
 */
package app.transfer3;

import androidx.compose.runtime.MutableState;

import app.photo.util.LogDateInfo;

public final class AssignStateAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final LogDateInfo source;
    public final MutableState target;

    public AssignStateAction(LogDateInfo source, MutableState target, int which) {
        this.mode = which;
        this.source = source;
        this.target = target;
    }

    @Override
    public Object invoke() {
        // Zero and every other mode value take the same path; getDate() is read at each call, not
        // captured at construction.
        switch (this.mode) {
            case 0:
                this.target.setValue(this.source.getDate());
                return kotlin.Unit.INSTANCE;
            default:
                this.target.setValue(this.source.getDate());
                return kotlin.Unit.INSTANCE;
        }
    }
}

/*
 * Single-argument callback that ignores its argument and runs onAction only when enabled is false;
 * when enabled is true the call does nothing.
 */
package app.ui.transfer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConditionalActionCallback implements Function1 {
    public final boolean enabled;
    public final Function0 onAction;

    public ConditionalActionCallback(boolean enabled, Function0 onAction) {
        this.enabled = enabled;
        this.onAction = onAction;
    }

    @Override
    public final Object invoke(Object arg0) {
        if (!enabled) {
            onAction.invoke();
        }
        return Unit.INSTANCE;
    }
}

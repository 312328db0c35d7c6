/*
 * Zero-argument action that calls the stored one-argument callback with null and returns Unit.
 * Kinds 0 to 3 and every other value take the same path, so kind does not change the result.
 * Callers must supply a callback that accepts a null argument.
 */
package com.example.paimalink.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class UnitCallbackAction implements Function0 {
    public final int kind;
    public final Function1 callback;

    public UnitCallbackAction(Function1 valueCallback, int kind) {
        this.kind = kind;
        this.callback = valueCallback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                this.callback.invoke(null);
                return Unit.INSTANCE;
            }
            case 1: {
                this.callback.invoke(null);
                return Unit.INSTANCE;
            }
            case 2: {
                this.callback.invoke(null);
                return Unit.INSTANCE;
            }
            default: {
                this.callback.invoke(null);
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Wraps a Function1 callback and converts each incoming value for it according to caseIndex. Case
 * 0 returns the helper's result, and the other cases return Unit.
 */
package com.example.paimalink.ui.screen;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SwitchCallbackAdapter implements Function1 {
    public final int caseIndex;
    public final Function1 callback;

    public SwitchCallbackAdapter(Function1 callback, int caseIndex) {
        this.caseIndex = caseIndex;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object value) {
        switch (caseIndex) {
            case 0:
                // Hands the value, cast to List, and the callback to handleScannedCodes.
                return QRScannerScreenKt.handleScannedCodes((List) value, callback);
            case 1:
                {
                    // The cast truncates toward zero: 2.9F becomes 2, -1.5F becomes -1 and NaN
                    // becomes 0.
                    Integer truncated = (int) ((Float) value).floatValue();
                    callback.invoke(truncated);
                    return Unit.INSTANCE;
                }
            default:
                {
                    byte[] imageData = (byte[]) value;
                    // Only this branch checks the callback for null before calling it.
                    if (callback != null) {
                        callback.invoke(imageData);
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}

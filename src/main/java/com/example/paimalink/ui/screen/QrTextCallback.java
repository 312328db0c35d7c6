/*
 * Turns an incoming String into a call of one of two static helpers, together with the captured
 * onResult callback and two MutableState objects. caseIndex 0 selects g and any other index
 * selects d, and the helper's return value is passed back as is.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.MutableState;

public final class QrTextCallback implements kotlin.jvm.functions.Function1 {
    public final int caseIndex;
    /**
     * Handed to the helper on every call; this class never invokes it directly.
     */
    public final kotlin.jvm.functions.Function1 onResult;
    public final MutableState stateA;
    public final MutableState stateB;

    public QrTextCallback(kotlin.jvm.functions.Function1 callback, MutableState stateA, MutableState stateB, int caseIndex) {
        this.caseIndex = caseIndex;
        this.onResult = callback;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke(Object value) {
        switch (caseIndex) {
            case 0:
                {
                    String text = (String) value;
                    return QRScannerScreenKt$QRScannerScreen$4$2$1$1$1.g(onResult, stateA, stateB, text);
                }
            default:
                {
                    String text = (String) value;
                    return QRScannerScreenKt$QRScannerScreen$4$2$1$1$1.d(onResult, stateA, stateB, text);
                }
        }
    }
}

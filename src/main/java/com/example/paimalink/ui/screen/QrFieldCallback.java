/*
 * Turns a String into a call of one of two static helpers, passing along three captured
 * MutableState objects. caseIndex 0 selects f and any other index selects h. The helper's result
 * is returned unchanged.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.MutableState;

public final class QrFieldCallback implements kotlin.jvm.functions.Function1 {
    public final int caseIndex;
    public final MutableState stateA;
    public final MutableState stateB;
    public final MutableState stateC;

    public QrFieldCallback(MutableState stateA, MutableState stateB, MutableState stateC, int caseIndex) {
        this.caseIndex = caseIndex;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
    }

    @Override
    public final Object invoke(Object value) {
        switch (caseIndex) {
            case 0:
                {
                    // A value that is not a String fails here with ClassCastException, while null
                    // passes the cast.
                    String text = (String) value;
                    return QRScannerScreenKt$QRScannerScreen$4$2$1$1$1.f(stateA, stateB, stateC, text);
                }
            default:
                {
                    String text = (String) value;
                    return QRScannerScreenKt$QRScannerScreen$4$2$1$1$1.h(stateA, stateB, stateC, text);
                }
        }
    }
}

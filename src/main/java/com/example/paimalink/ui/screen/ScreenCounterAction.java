/*
 * Increments the captured MutableIntState by one each time it is invoked, whatever caseIndex
 * holds, and returns Unit, so it fits a no-argument Compose callback.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 计数器 — MutableIntState 自增
 */
public final class ScreenCounterAction implements Function0 {
    public final int caseIndex;
    public final MutableIntState counter;

    public ScreenCounterAction(MutableIntState counter, int caseIndex) {
        this.caseIndex = caseIndex;
        this.counter = counter;
    }

    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0:
                // Writing the new value notifies every reader of the state: 4 becomes 5, and
                // groups that read the counter recompose.
                this.counter.setIntValue(this.counter.getIntValue() + 1);
                break;
            case 1:
                this.counter.setIntValue(this.counter.getIntValue() + 1);
                break;
            default:
                this.counter.setIntValue(this.counter.getIntValue() + 1);
                break;
        }
        return Unit.INSTANCE;
    }
}

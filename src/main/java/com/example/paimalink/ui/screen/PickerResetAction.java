/*
 * Resets four MutableState holders in one of two ways, chosen by the kind passed at construction.
 * The holders are kept by reference, so each write is seen by every reader of those same states.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PickerResetAction implements Function0 {
    public final int kind;
    public final MutableState visible;
    public final MutableState text;
    public final MutableState errorText;
    public final MutableState counter;

    public PickerResetAction(MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, int i) {
        this.kind = i;
        this.visible = mutableState;
        this.text = mutableState2;
        this.errorText = mutableState3;
        this.counter = mutableState4;
    }

    @Override
    public final Object invoke() {
        // kind selects which of the two reset actions this instance performs
        switch (kind) {
            case 0: {
                this.visible.setValue(false);
                this.text.setValue(null);
                this.errorText.setValue(null);
                // Requires counter to hold a non-null Number; for example, 3 becomes 4. A null
                // held there fails when unboxing.
                this.counter.setValue(Integer.valueOf(((Number) this.counter.getValue()).intValue() + 1));
                return Unit.INSTANCE;
            }

            default: {
                this.visible.setValue(false);
                this.text.setValue("");
                this.errorText.setValue("");
                // This branch writes empty strings rather than null to text and errorText, and
                // clears counter to null.
                this.counter.setValue(null);
                return Unit.INSTANCE;
            }
        }
    }
}

package app.ui.transfer;

import app.pages.PrivaRioPrintPanelState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Click action for the copy stepper. It reads state.getCopies() when clicked, not when built.
 */
public final class StepperAction implements Function0 {
    // 0 decrements the copy count, any other value increments it.
    public final int variant;

    public final Function1 onChange;
    public final PrivaRioPrintPanelState state;

    public StepperAction(Function1 onChange, PrivaRioPrintPanelState state, int variant) {
        this.variant = variant;
        this.onChange = onChange;
        this.state = state;
    }

@Override
public final Object invoke() {
    // With copies at 3, variant 0 sends 2 to onChange and any other variant sends 4.
    switch (this.variant) {
            case 0:
                onChange.invoke(state.getCopies() - 1);
                return Unit.INSTANCE;
            default:
                onChange.invoke(state.getCopies() + 1);
                return Unit.INSTANCE;
        }
    }
}

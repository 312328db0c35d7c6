/*
 * Boxes the stored int and passes it to onResult when invoked. Both case branches do the same
 * thing, so caseIndex has no effect on the outcome.
 */
package app.ui.transfer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class IntCallbackAction implements Function0 {
    public final int value;
    public final Function1 onResult;
    public final int caseIndex;

    /**
     * caseIndex sits second in the parameter list, between the value and the callback.
     */
    public IntCallbackAction(int value, int caseIndex, Function1 onResult) {
        this.caseIndex = caseIndex;
        this.onResult = onResult;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0: {
                // Autoboxes value to an Integer, because Function1 takes an Object.
                Integer result = value;
                this.onResult.invoke(result);
                break;
            }
            default: {
                Integer result = value;
                this.onResult.invoke(result);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}

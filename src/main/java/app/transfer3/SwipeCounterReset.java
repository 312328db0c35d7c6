/*
 * Ends a drag by stepping an integer counter by one, only while it is below maxValue or above
 * minValue, and returning the offset to 0.
 */
package app.transfer3;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableIntState;

public final class SwipeCounterReset implements kotlin.jvm.functions.Function0<kotlin.Unit> {

    public final MutableFloatState offset;

    public final int maxValue;

    public final int minValue;

    public final MutableIntState counter;

    public SwipeCounterReset(MutableFloatState $offset, int $maxValue, int $minValue, MutableIntState $counter) {
        this.offset = $offset;
        this.maxValue = $maxValue;
        this.minValue = $minValue;
        this.counter = $counter;
    }

    // Steps the counter once the drag offset passes +/-100 and then resets the offset.
    @Override
    public final kotlin.Unit invoke() {
        // Example: offset -150, counter 3 and maxValue 5 give counter 4; at counter 5 the same
        // drag steps nothing. An offset of exactly -100 or 100 never steps.
        if (offset.getFloatValue() < -100.0f && counter.getIntValue() < maxValue) {
            counter.setIntValue(counter.getIntValue() + 1);
            offset.setFloatValue(0.0f);
            return kotlin.Unit.INSTANCE;
        }
        else if (offset.getFloatValue() > 100.0f && counter.getIntValue() > minValue) {
            counter.setIntValue(counter.getIntValue() - 1);
        }
        // Reached after a decrement or when no step applied, so the offset is cleared on every
        // path.
        offset.setFloatValue(0.0f);
        return kotlin.Unit.INSTANCE;
    }
}

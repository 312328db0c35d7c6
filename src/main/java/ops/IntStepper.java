/*
 * Moves an int one step: down, floored at 0, for direction 0, and up, at least 1, otherwise.
 */
package ops;

import java.util.function.IntUnaryOperator;

public final class IntStepper implements IntUnaryOperator {
    public final int direction;

    public IntStepper(int direction) {
        this.direction = direction;
    }

    @Override
    public final int applyAsInt(int v) {
        switch (direction) {
            case 0: return Math.max(0, v - 1);
            default: {
                int next = v + 1;
                // Integer.MAX_VALUE wraps negative and -5 gives -4, so both return 1.
                return next > 0 ? next : 1;
            }
        }
    }
}

package app.transfer3;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** A block of ComposableLambdas that no line reaches; nothing in the tree shows what it drew, so it draws nothing. */
public final class Utils implements Function2 {
    public static final Utils INSTANCE = new Utils();

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        Composer composer = (Composer) $composer;
        if ((((Number) $changed).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

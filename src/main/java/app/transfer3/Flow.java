package app.transfer3;

import app.ui.ComposeCalls;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Label of the log-upload dialog's confirm button (StartButtonContent): the button starts the upload. */
public final class Flow implements Function3 {
    public static final Flow INSTANCE = new Flow();

    @Override
    public final Object invoke(Object scope, Object $composer, Object $changed) {
        Composer composer = (Composer) $composer;
        if ((((Number) $changed).intValue() & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            ComposeCalls.Text__4IGK_g("上传", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
        }
        return Unit.INSTANCE;
    }
}

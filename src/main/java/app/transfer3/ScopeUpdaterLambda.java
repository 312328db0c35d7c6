package app.transfer3;

import app.ui.ComposeCalls;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Button labels of ComposableLambdas. LOADING labels the log-upload dialog's cancel button
 * (SettingsButtonsLambda). No line reaches EMPTY_STATE and none shows what it drew, so it draws nothing.
 */
public final class ScopeUpdaterLambda implements Function3 {
    public static final ScopeUpdaterLambda EMPTY_STATE = new ScopeUpdaterLambda(0);
    public static final ScopeUpdaterLambda LOADING = new ScopeUpdaterLambda(1);
    public final int kind;

    public ScopeUpdaterLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scope, Object $composer, Object $changed) {
        Composer composer = (Composer) $composer;
        if ((((Number) $changed).intValue() & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else if (kind == 1) {
            ComposeCalls.Text__4IGK_g("取消", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
        }
        return Unit.INSTANCE;
    }
}

package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.State;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Label of the retry button for failed memory-buffer card reads (kind 1): how many reads are
 * waiting for a retry, read from the state on every composition.
 */
public final class StateLabelContent implements Function3 {
    public final State state;
    public final int kind;

    public StateLabelContent(State state, int kind) {
        this.state = state;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scope, Object $composer, Object $changed) {
        Composer composer = (Composer) $composer;
        int changed = ((Number) $changed).intValue();
        // The count changes with the state, so only the composer's skip flag can skip the body.
        if ((changed & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            ComposeCalls.Text__4IGK_g("重试读取失败照片 (" + ((Map) state.getValue()).size() + ")", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
        }
        return Unit.INSTANCE;
    }
}

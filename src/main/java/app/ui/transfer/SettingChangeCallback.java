/*
 * Callback that turns a new setting value into a saveSettings call on the given context, chosen by
 * kind: kind 0 takes a Float and wraps it in GraphicsLayerLambda variant 1, and kinds 1 and 2 take
 * a Boolean and wrap it in ScopeUpdaterLambda variant 0 or 1.
 */
package app.ui.transfer;

import android.content.Context;

import com.example.paimalink.ui.screen.GraphicsLayerLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SettingChangeCallback implements Function1 {
    public final int kind;

    public final Context context;

    public SettingChangeCallback(Context context, int kind) {
        this.kind = kind;

        this.context = context;
    }

    @Override
    public final Object invoke(Object p) {
        // A value of the wrong boxed type for the chosen kind throws ClassCastException before
        // saveSettings runs.
        switch (this.kind) {
            case 0:
                CloudUploadSettingsPanelKt.saveSettings(this.context, (Function1) new GraphicsLayerLambda(((Float) p).floatValue(), 1));
                return Unit.INSTANCE;
            case 1:
                CloudUploadSettingsPanelKt.saveSettings(this.context, new ScopeUpdaterLambda(((Boolean) p).booleanValue(), 0));
                return Unit.INSTANCE;
            default:
                CloudUploadSettingsPanelKt.saveSettings(this.context, new ScopeUpdaterLambda(((Boolean) p).booleanValue(), 1));
                return Unit.INSTANCE;
        }
    }
}

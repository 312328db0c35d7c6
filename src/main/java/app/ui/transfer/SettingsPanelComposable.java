/*
 * Captures arguments and, when invoked with a Composer, calls one of two composables: kind 0, set
 * by the first constructor, calls SettingRow with a key, a description, a modifier and content;
 * kind 1, set by the second, calls CompressionSettingsPanel with a key, a number,
 * SharedPreferences and two callbacks. The arg fields hold different types per kind, so invoke
 * casts them back to match.
 */
package app.ui.transfer;

import android.content.SharedPreferences;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.jvm.internal.FunctionBase;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

public final class SettingsPanelComposable implements Function2 {
    public final int kind;

    public final int changed;
    public final int flags;
    public final Object arg1;
    public final Object arg2;
    public final kotlin.Function arg3;
    public final String key;

    public SettingsPanelComposable(String key, String description, Modifier modifier, Function2 content, int flags, int changed) {
        this.kind = 0;

        this.key = key;
        this.arg1 = description;
        this.arg2 = modifier;
        this.arg3 = content;
        this.flags = flags;
        this.changed = changed;
    }

    public SettingsPanelComposable(String key, int flags, SharedPreferences sharedPreferences, Function1 firstCallback, Function1 secondCallback, int changed) {
        this.kind = 1;

        this.key = key;
        this.flags = flags;
        this.arg1 = sharedPreferences;
        this.arg2 = firstCallback;
        this.arg3 = secondCallback;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        switch (this.kind) {
            case 0:
                // The int argument is only cast, not used; updateChangedFlags(flags | 1) supplies
                // SettingRow's flags and changed goes through unchanged as its last argument.
                Composer composer = (Composer) data;
                ((Integer) data2).getClass();
                CloudUploadSettingsPanelKt.SettingRow(this.key, (String) this.arg1, (Modifier) this.arg2, (Function2) this.arg3, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), this.changed);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) data;
                ((Integer) data2).intValue();
                // Here the roles swap: changed carries the flags through updateChangedFlags and
                // flags is forwarded as the panel's second argument.
                SettingsPanelHostKt.CompressionSettingsPanel(this.key, this.flags, (SharedPreferences) this.arg1, (Function1) this.arg2, (Function1) this.arg3, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}

/*
 * Sends a stored boolean to a callback, then saves it in SharedPreferences under a key chosen by
 * caseIndex. 0 writes "zero_button_at_start", and any other value writes "sort_by_capture_time".
 */
package app.ui.transfer;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PreferenceToggleAction implements Function0<Unit> {
    public final Function1 onChanged;
    public final boolean value;
    public final SharedPreferences prefs;
    public final int caseIndex;

    public PreferenceToggleAction(Function1 onChanged, boolean value, SharedPreferences prefs, int caseIndex) {
        this.caseIndex = caseIndex;
        this.onChanged = onChanged;
        this.value = value;
        this.prefs = prefs;
    }

    @Override
    public final Unit invoke() {
        switch (this.caseIndex) {
            case 0: {
                Boolean enabled = Boolean.valueOf(this.value);
                // The callback runs before the preference is written, so listeners see the new
                // value first.
                this.onChanged.invoke(enabled);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so it does not block this call.
                this.prefs.edit().putBoolean("zero_button_at_start", this.value).apply();
                break;
            }
            default: {
                Boolean enabled = Boolean.valueOf(this.value);
                this.onChanged.invoke(enabled);
                // Any non-zero caseIndex lands here.
                this.prefs.edit().putBoolean("sort_by_capture_time", this.value).apply();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}

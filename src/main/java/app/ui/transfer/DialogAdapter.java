/*
 * Restart lambda for the picker footer composable. It keeps the footer's arguments and the
 * caller's change flags, and when Compose reruns the scope it calls the footer again with the new
 * Composer.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DialogAdapter implements Function2 {
    public final boolean enabled;
    public final String title;
    public final boolean required;
    public final Function0 onAction;
    public final int flags;

    public DialogAdapter(boolean enabled, String title, boolean required, Function0 onAction, int flags) {
        this.enabled = enabled;
        this.title = title;
        this.required = required;
        this.onAction = onAction;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        Composer it = (Composer) arg0;
        // Setting the low bit forces the footer to run its body rather than skip on unchanged
        // arguments; the second argument is ignored.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
        GalleryPickerDialogKt.PickerFooter(enabled, title, required, onAction, it, updateChangedFlags);
        return Unit.INSTANCE;
    }
}

/*
 * Restart lambda for the top info bar composable, which takes twenty-three arguments. The adapter
 * stores all of them plus three change-flag words. When Compose reruns the scope, it passes them
 * back in the same order along with the Composer it receives. Changing the bar's parameter list
 * means changing this constructor, the fields and the call together, because the arguments are
 * positional and many share a type.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.camera.CameraInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.Set;

public final class FormFieldAdapter implements Function2 {
    public final String label;
    public final int rowIndex;
    public final CameraInfo item;
    public final String supportingText;
    public final Modifier modifier;
    public final boolean checked;
    public final boolean enabled;
    public final boolean selected;
    public final Long durationMs;
    public final String placeholder;
    public final String hint;
    public final List options;
    public final Set selection;
    public final boolean readOnly;
    public final boolean required;
    public final Function0 onPrimaryClick;
    public final Function0 onSecondaryClick;
    public final Function0 onCancel;
    public final Function0 onConfirm;
    public final Function0 onDismiss;
    public final Function0 onReset;
    public final Function0 onAction;
    public final Function0 onHelp;
    /**
     * Compose packs change bits for up to ten parameters into each int, so twenty-three parameters
     * need three words: flagsA covers the first ten, flagsB the next ten and flagsC the last
     * three.
     */
    public final int flagsA;
    public final int flagsB;
    public final int flagsC;

    public FormFieldAdapter(String label, int rowIndex, CameraInfo item, String supportingText, Modifier modifier, boolean checked, boolean enabled, boolean selected, Long durationMs, String placeholder, String hint, List options, java.util.Set selection, boolean readOnly, boolean required, Function0 onPrimaryClick, Function0 onSecondaryClick, Function0 onCancel, Function0 onConfirm, Function0 onDismiss, Function0 onReset, Function0 onAction, Function0 onHelp, int flagsA, int flagsB, int flagsC) {
        this.label = label;
        this.rowIndex = rowIndex;
        this.item = item;
        this.supportingText = supportingText;
        this.modifier = modifier;
        this.checked = checked;
        this.enabled = enabled;
        this.selected = selected;
        this.durationMs = durationMs;
        this.placeholder = placeholder;
        this.hint = hint;
        this.options = options;
        this.selection = selection;
        this.readOnly = readOnly;
        this.required = required;
        this.onPrimaryClick = onPrimaryClick;
        this.onSecondaryClick = onSecondaryClick;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
        this.onReset = onReset;
        this.onAction = onAction;
        this.onHelp = onHelp;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
        this.flagsC = flagsC;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        Composer it = (Composer) arg0;
        // Only the first word carries the forced-recomposition bit, so only flagsA is OR-ed with
        // 1; the other two go through updateChangedFlags without it.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flagsA | 1);
        int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(flagsB);
        int updateChangedFlags3 = RecomposeScopeImplKt.updateChangedFlags(flagsC);
        // The trailing 0 fills the bar's last int parameter as a constant rather than a value
        // saved from the caller.
        TopInfoBarKt.TopInfoBar(label, rowIndex, item, supportingText, modifier, checked, enabled, selected, durationMs, placeholder, hint, options, selection, readOnly, required, onPrimaryClick, onSecondaryClick, onCancel, onConfirm, onDismiss, onReset, onAction, onHelp, it, updateChangedFlags, updateChangedFlags2, updateChangedFlags3, 0);
        return Unit.INSTANCE;
    }
}

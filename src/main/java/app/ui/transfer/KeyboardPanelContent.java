/*
 * Captures the inputs of a number keyboard row and, when invoked as a composable body, derives the
 * effective flags and size before calling KeyboardComponents.ZeroButtonRow. Read-only mode
 * disables input and decimal entry. Compact mode switches to the shared button size and drops the
 * clear callback. The selected item's doNotPrint value is passed on.
 */
package app.ui.transfer;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import app.camera.cache.CurrentPhoto;
import app.camera.cache.GridPhotoItem;
import app.transfer3.PhotoCacheManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class KeyboardPanelContent implements Function2 {
    public final List items;
    public final CurrentPhoto config;
    public final GridPhotoItem selection;
    /**
     * Passed on as enabled only when isReadOnly is false, so read-only mode overrides it.
     */
    public final boolean isEnabled;
    public final boolean isReadOnly;
    public final boolean allowDecimal;
    public final boolean showHint;
    /**
     * Selects the shared KeyboardComponents.buttonSize instead of height, drops onClear, and is
     * also forwarded as its own argument.
     */
    public final boolean compact;
    /**
     * Used only when compact is false.
     */
    public final float height;
    public final PhotoCacheManager textStyle;
    public final Context context;
    public final CoroutineScope model;
    public final Function1 onInput;
    public final Function0 onSubmit;
    public final Function0 onNext;
    public final Function0 onBack;
    public final Function0 onClear;

    public KeyboardPanelContent(List items, CurrentPhoto config, GridPhotoItem selection,
                               boolean isEnabled, boolean isReadOnly, boolean allowDecimal,
                               boolean showHint, boolean compact, float height,
                               PhotoCacheManager textStyle, Context context, CoroutineScope model,
                               Function1 onInput, Function0 onSubmit, Function0 onNext,
                               Function0 onBack, Function0 onClear) {
        this.items = items;
        this.config = config;
        this.selection = selection;
        this.isEnabled = isEnabled;
        this.isReadOnly = isReadOnly;
        this.allowDecimal = allowDecimal;
        this.showHint = showHint;
        this.compact = compact;
        this.height = height;
        this.textStyle = textStyle;
        this.context = context;
        this.model = model;
        this.onInput = onInput;
        this.onSubmit = onSubmit;
        this.onNext = onNext;
        this.onBack = onBack;
        this.onClear = onClear;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Returns early, keeping the row from the last composition, when the low two bits of the
        // changed flags equal 2 and the composer may skip.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1577722992, intValue, -1, "com.example.paimalink.ui.components.NumberKeyboardPanel.<anonymous>.<anonymous> (NumberKeyboardPanel.kt:564)");
        }
        // The arguments are derived as follows. isEnabled true with isReadOnly true yields false
        // for both the enabled flag and the decimal flag. A null selection yields false for
        // doNotPrint instead of a NullPointerException. compact true passes buttonSize and null
        // for onClear. The final 0, 0 are the changed flags given to ZeroButtonRow.
        KeyboardComponents.ZeroButtonRow(items, config, selection,
            isEnabled && !isReadOnly,
            allowDecimal && !isReadOnly,
            showHint,
            selection != null && selection.getDoNotPrint(),
            compact ? KeyboardComponents.buttonSize : height,
            textStyle, context, model, onInput, onSubmit, onNext, onBack,
            compact,
            compact ? null : onClear,
            composer, 0, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}

package app.ui.transfer;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import app.camera.cache.CurrentPhoto;
import app.camera.cache.GridPhotoItem;
import app.transfer3.PhotoCacheManager;

/**
 * Content of the number keyboard panel. It derives the row's arguments from the panel state before
 * calling ZeroButtonRow.
 */
public final class KeyboardPanelContent implements v5.e {
    public final List items;
    public final CurrentPhoto config;
    public final GridPhotoItem selection;
    public final boolean isEnabled;
    public final boolean isReadOnly;
    public final boolean allowDecimal;
    public final boolean showHint;
    public final boolean compact;
    public final float height;
    public final PhotoCacheManager textStyle;
    public final Context context;
    public final f6.x model;
    public final v5.c_2 onInput;
    public final v5.a_2 onSubmit;
    public final v5.a_2 onNext;
    public final v5.a_2 onBack;
    public final v5.a_2 onClear;

    public KeyboardPanelContent(List items, CurrentPhoto config, GridPhotoItem selection,
                               boolean isEnabled, boolean isReadOnly, boolean allowDecimal,
                               boolean showHint, boolean compact, float height,
                               PhotoCacheManager textStyle, Context context, f6.x model,
                               v5.c_2 onInput, v5.a_2 onSubmit, v5.a_2 onNext,
                               v5.a_2 onBack, v5.a_2 onClear) {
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
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return h5.p.a;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1577722992, intValue, -1, "com.example.paimalink.ui.components.NumberKeyboardPanel.<anonymous>.<anonymous> (NumberKeyboardPanel.kt:564)");
        }
        // Read-only wins over both input and decimal entry: isEnabled=true with isReadOnly=true
        // gives false for each. The seventh argument is false when selection is null, which avoids
        // a null dereference. In compact mode the fixed buttonSize replaces height and onClear is
        // passed as null. Flags 0, 0 report no argument as unchanged in advance.
        KeyboardComponents.ZeroButtonRow(items, config, selection,
            isEnabled && !isReadOnly,
            allowDecimal && !isReadOnly,
            showHint,
            selection != null && selection.selected,
            compact ? KeyboardComponents.buttonSize : height,
            textStyle, context, model, onInput, onSubmit, onNext, onBack,
            compact,
            compact ? null : onClear,
            composer, 0, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return h5.p.a;
    }
}

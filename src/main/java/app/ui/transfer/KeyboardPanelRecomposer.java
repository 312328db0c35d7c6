package app.ui.transfer;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import app.camera.cache.CurrentPhoto;
import app.camera.cache.GridPhotoItem;
import app.transfer3.PhotoCacheManager;

/**
 * Re-entry point for ZeroButtonRow's restart scope. It captures every argument of the last call,
 * so the row can be recomposed on its own with the same values.
 */
public final class KeyboardPanelRecomposer implements v5.e {
    public final List items;
    public final CurrentPhoto config;
    public final GridPhotoItem selection;
    public final boolean isEnabled;
    public final boolean isReadOnly;
    public final boolean allowDecimal;
    public final boolean showHint;
    public final float height;
    public final PhotoCacheManager textStyle;
    public final Context context;
    public final f6.x model;
    public final v5.c_2 onInput;
    public final v5.a_2 onKeyPress;
    public final v5.a_2 onSubmit;
    public final v5.a_2 onNext;
    public final boolean showCursor;
    public final v5.a_2 onClear;
    public final int changedFlags;
    public final int flags;

    /**
     * Values are replayed by position. Only their order has to match ZeroButtonRow; these field
     * names need not carry the meaning used in KeyboardPanelContent.
     */
    public KeyboardPanelRecomposer(List items, CurrentPhoto config, GridPhotoItem selection,
                                   boolean isEnabled, boolean isReadOnly, boolean allowDecimal,
                                   boolean showHint, float height, PhotoCacheManager textStyle,
                                   Context context, f6.x model, v5.c_2 onInput,
                                   v5.a_2 onKeyPress, v5.a_2 onSubmit, v5.a_2 onNext,
                                   boolean showCursor, v5.a_2 onClear,
                                   int changedFlags, int flags) {
        this.items = items;
        this.config = config;
        this.selection = selection;
        this.isEnabled = isEnabled;
        this.isReadOnly = isReadOnly;
        this.allowDecimal = allowDecimal;
        this.showHint = showHint;
        this.height = height;
        this.textStyle = textStyle;
        this.context = context;
        this.model = model;
        this.onInput = onInput;
        this.onKeyPress = onKeyPress;
        this.onSubmit = onSubmit;
        this.onNext = onNext;
        this.showCursor = showCursor;
        this.onClear = onClear;
        this.changedFlags = changedFlags;
        this.flags = flags;
    }

    @Override
    public Object invoke(Object composer, Object obj) {
        Composer composer2 = (Composer) composer;
        // Setting bit 0 marks the call as forced, so the row recomposes instead of skipping. The
        // second mask is passed on without that bit.
        int updatedChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(flags);
        KeyboardComponents.ZeroButtonRow(items, config, selection, isEnabled, isReadOnly, allowDecimal, showHint,
                height, textStyle, context, model, onInput, onKeyPress, onSubmit, onNext,
                showCursor, onClear,
                composer2, updatedChangedFlags, updatedFlags);
        return h5.p.a;
    }
}

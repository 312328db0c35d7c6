/*
 * Stores every argument of a ZeroButtonRow call together with its changed flags. When invoked with
 * a composer, it calls ZeroButtonRow again with the same values, so the row can be composed again
 * from this snapshot. Unlike KeyboardPanelContent, it derives nothing: the booleans, height and
 * callbacks go through as stored.
 */
package app.ui.transfer;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import app.camera.cache.CurrentPhoto;
import app.camera.cache.GridPhotoItem;
import app.transfer3.PhotoCacheManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class KeyboardPanelRecomposer implements Function2 {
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
    public final CoroutineScope model;
    public final Function1 onInput;
    public final Function0 onKeyPress;
    public final Function0 onSubmit;
    public final Function0 onNext;
    public final boolean showCursor;
    public final Function0 onClear;
    /**
     * Changed flags of the call being repeated; invoke ORs in 1 before adjusting them.
     */
    public final int changedFlags;
    /**
     * Second flag word of the call being repeated, adjusted without the added bit.
     */
    public final int flags;

    public KeyboardPanelRecomposer(List items, CurrentPhoto config, GridPhotoItem selection,
                                   boolean isEnabled, boolean isReadOnly, boolean allowDecimal,
                                   boolean showHint, float height, PhotoCacheManager textStyle,
                                   Context context, CoroutineScope model, Function1 onInput,
                                   Function0 onKeyPress, Function0 onSubmit, Function0 onNext,
                                   boolean showCursor, Function0 onClear,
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
        // ORing in 1 sets the lowest bit of the stored flags before updateChangedFlags adjusts
        // them, while the second word gets no such bit. For example, changedFlags 0 becomes 1
        // before the adjustment.
        int updatedChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(flags);
        // Arguments are forwarded by position in constructor order, so the mapping to
        // ZeroButtonRow's parameters depends on that order. Swapping two same-typed fields here
        // would pass the wrong value without a compile error.
        KeyboardComponents.ZeroButtonRow(items, config, selection, isEnabled, isReadOnly, allowDecimal, showHint,
                height, textStyle, context, model, onInput, onKeyPress, onSubmit, onNext,
                showCursor, onClear,
                composer2, updatedChangedFlags, updatedFlags);
        return Unit.INSTANCE;
    }
}

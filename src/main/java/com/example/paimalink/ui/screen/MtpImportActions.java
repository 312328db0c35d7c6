package com.example.paimalink.ui.screen;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/** Actions slot of the MTP import top bar; the three callbacks are select all, invert and clear. */
public final class MtpImportActions implements Function3 {
    public final Function0 onSelectAll;
    public final boolean isLoading;
    public final boolean isSelectionMode;
    public final boolean isEnabled;
    public final List items;
    public final int selectedCount;
    public final Function0 onInvert;
    public final Function0 onClear;

    public MtpImportActions(Function0 onSelectAll, boolean isLoading, boolean isSelectionMode, boolean isEnabled, List items, int selectedCount, Function0 onInvert, Function0 onClear) {
        this.onSelectAll = onSelectAll;
        this.isLoading = isLoading;
        this.isSelectionMode = isSelectionMode;
        this.isEnabled = isEnabled;
        this.items = items;
        this.selectedCount = selectedCount;
        this.onInvert = onInvert;
        this.onClear = onClear;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        Composer composer = (Composer) p2;
        if ((((Number) p3).intValue() & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            MtpImportActionsKt.MtpImportActionButtons((RowScope) p1, this.onSelectAll, this.onInvert, this.onClear, this.isLoading, this.isSelectionMode, this.isEnabled, this.items, this.selectedCount, composer, 0);
        }
        return Unit.INSTANCE;
    }
}

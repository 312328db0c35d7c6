/*
 * Top-bar content for the MTP import screen. invoke builds three remembered composable slots
 * (title text, navigation icon and action buttons) from the captured title, callbacks, selection
 * state and loading state. It then passes them, with a fixed set of colors, to the top app bar
 * call. The action slot receives the loading, selection-mode and enabled flags, the item list, the
 * selected count, and the select-all and delete callbacks. Nothing is redrawn when Compose reports
 * unchanged inputs and allows skipping.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.TopAppBarDefaults;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.ColorKt;

import kotlin.Unit;

import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function2;

public final class MtpImportScaffold implements Function2 {
    public final String title;

    public final Function0 navigationIcon;

    public final Function0 actions;

    public final boolean isLoading;

    public final boolean isSelectionMode;

    public final boolean isEnabled;

    public final List items;

    public final int selectedCount;

    public final Function0 onSelectAll;

    public final Function0 onDelete;

    public MtpImportScaffold(String str, Function0 navigationIcon, Function0 actions, boolean z, boolean z2, boolean z3, List list, int i, Function0 onSelectAll, Function0 onDelete) {
        super();
        this.title = str;
        this.navigationIcon = navigationIcon;
        this.actions = actions;
        this.isLoading = z;
        this.isSelectionMode = z2;
        this.isEnabled = z3;
        this.items = list;
        this.selectedCount = i;
        this.onSelectAll = onSelectAll;
        this.onDelete = onDelete;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Number) obj2).intValue();
        // When the low two bits equal 2, the caller reports no changed inputs; if skipping is also
        // allowed, the previous bar is kept.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(356219689, i, -1, "com.example.paimalink.ui.screen.MTPImportScreen.<anonymous> (MTPImportScreen.kt:135)");
            }
            // rememberComposableLambda stores each slot under its own key and refreshes its block
            // on recomposition. The slot objects passed to the bar therefore stay the same across
            // recompositions while the values they capture stay current.
            ComposableLambda rememberComposableLambda = ComposableLambdaKt.rememberComposableLambda(653474029, true, new MtpImportTitle(this.title), composer, 54);
            ComposableLambda rememberComposableLambda2 = ComposableLambdaKt.rememberComposableLambda(375903215, true, new ButtonContentLambda(0, this.navigationIcon), composer, 54);
            ComposableLambda rememberComposableLambda3 = ComposableLambdaKt.rememberComposableLambda(-866010856, true, new MtpImportActions(this.actions, this.isLoading, this.isSelectionMode, this.isEnabled, this.items, this.selectedCount, this.onSelectAll, this.onDelete), composer, 54);
            // The container gets its own fixed color. A second fixed color is passed three times,
            // for the three color arguments that follow the 0L in the second position.
            long containerColor = ColorKt.Color(4294964710L);
            TopAppBarDefaults topAppBarDefaults = TopAppBarDefaults.INSTANCE;
            ComposeCalls.TopAppBar_GHTll3U(rememberComposableLambda, null, rememberComposableLambda2, rememberComposableLambda3, 0.0f, null, ComposeCalls.topAppBarColors_zjMxDiM(topAppBarDefaults, containerColor, 0L, ColorKt.Color(4287317267L), ColorKt.Color(4287317267L), ColorKt.Color(4287317267L), composer, TopAppBarDefaults.$stable << 15 | 0x6d86, 2), null, composer, 3462, 178);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}

/*
 * Re-runs the TransferDataDialogs composable with the exact arguments of its first call, for
 * Compose to invoke when that call must recompose. The constructor captures every argument plus
 * four changed-flag words; invoke receives the Composer and an int, refreshes the flag words and
 * forwards everything positionally in the same order.
 */
package app.transfer3;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.mtp.importer.ImportState;
import app.mtp.importer.PhotoManagementUseCase;
import transfer.TransferViewModel;

import java.util.List;
import java.util.Set;

public final class PagerScreenWrapper implements kotlin.jvm.functions.Function2 {
    /**
     * Fields follow the order of the TransferDataDialogs parameters; the constructor and the call
     * in invoke must keep that order, since many neighbouring parameters share a type such as
     * boolean or Function1 and a swap would still compile while wiring the wrong callback.
     */
    public final boolean enabled;

    public final kotlin.jvm.functions.Function1 onFirstChange;

    public final boolean expanded;

    public final kotlin.jvm.functions.Function1 onExpandChange;

    public final boolean visible;

    public final kotlin.jvm.functions.Function1 onVisibleChange;

    public final boolean selectable;

    public final kotlin.jvm.functions.Function1 onSelectChange;

    public final kotlin.jvm.functions.Function0 onItemClick;

    public final boolean multiSelect;

    public final kotlin.jvm.functions.Function1 onMultiChange;

    public final boolean pinned;

    public final kotlin.jvm.functions.Function1 onPinChange;

    /**
     * Holds an ImportState, passed through untouched.
     */
    public final ImportState settings;

    public final List pageItems;

    public final Set expandedIds;

    public final kotlin.jvm.functions.Function1 onIdChange;

    public final int startIndex;

    public final kotlin.jvm.functions.Function1 onIndexChange;

    public final boolean compact;

    public final kotlin.jvm.functions.Function1 onCompactChange;

    public final kotlin.jvm.functions.Function1 onScrollChange;

    public final kotlin.jvm.functions.Function1 onRefresh;

    public final kotlin.jvm.functions.Function1 onSearch;

    public final kotlin.jvm.functions.Function0 onBack;

    public final kotlin.jvm.functions.Function1 onDismiss;

    public final kotlin.jvm.functions.Function0 onConfirm;

    public final kotlin.jvm.functions.Function0 onCancel;

    public final kotlin.jvm.functions.Function1 onReorder;

    public final List tabs;

    /**
     * The PagerState reference is passed on as is, so the dialogs read the same pager the caller
     * holds.
     */
    public final PagerState pagerState;

    public final kotlin.jvm.functions.Function0 onPageSettled;

    public final kotlin.jvm.functions.Function1 onPageSwipe;

    public final kotlin.jvm.functions.Function0 onPageLoad;

    /**
     * uiState, viewModel, navController and repository hold a PhotoManagementUseCase, a
     * PhotoCacheManager, a TransferViewModel and a CoroutineScope respectively; go by these types,
     * not the field names.
     */
    public final PhotoManagementUseCase uiState;

    public final PhotoCacheManager viewModel;

    public final TransferViewModel navController;

    public final kotlinx.coroutines.CoroutineScope repository;

    public final Context context;

    public final SharedPreferences preferences;

    /**
     * flagsA to flagsD are the changed-flag words of the original call; only flagsA gets its low
     * bit forced on in invoke.
     */
    public final int flagsA;

    public final int flagsB;

    public final int flagsC;

    public final int flagsD;

    /**
     * Takes its arguments in field order and stores each unchanged; nothing is validated, so
     * lists, sets and states stay shared with the caller.
     */
    public PagerScreenWrapper(boolean enabled, kotlin.jvm.functions.Function1 onFirstChange, boolean expanded, kotlin.jvm.functions.Function1 onExpandChange, boolean visible, kotlin.jvm.functions.Function1 onVisibleChange, boolean selectable, kotlin.jvm.functions.Function1 onSelectChange, kotlin.jvm.functions.Function0 onItemClick, boolean multiSelect, kotlin.jvm.functions.Function1 onMultiChange, boolean pinned, kotlin.jvm.functions.Function1 onPinChange, ImportState settings, List pageItems, Set expandedIds, kotlin.jvm.functions.Function1 onIdChange, int startIndex, kotlin.jvm.functions.Function1 onIndexChange, boolean compact, kotlin.jvm.functions.Function1 onCompactChange, kotlin.jvm.functions.Function1 onScrollChange, kotlin.jvm.functions.Function1 onRefresh, kotlin.jvm.functions.Function1 onSearch, kotlin.jvm.functions.Function0 onBack, kotlin.jvm.functions.Function1 onDismiss, kotlin.jvm.functions.Function0 onConfirm, kotlin.jvm.functions.Function0 onCancel, kotlin.jvm.functions.Function1 onReorder, List tabs, PagerState pagerState, kotlin.jvm.functions.Function0 onPageSettled, kotlin.jvm.functions.Function1 onPageSwipe, kotlin.jvm.functions.Function0 onPageLoad, PhotoManagementUseCase uiState, PhotoCacheManager viewModel, TransferViewModel navController, kotlinx.coroutines.CoroutineScope repository, Context context, SharedPreferences preferences, int flagsA, int flagsB, int flagsC, int flagsD) {
        this.enabled = enabled;
        this.onFirstChange = onFirstChange;
        this.expanded = expanded;
        this.onExpandChange = onExpandChange;
        this.visible = visible;
        this.onVisibleChange = onVisibleChange;
        this.selectable = selectable;
        this.onSelectChange = onSelectChange;
        this.onItemClick = onItemClick;
        this.multiSelect = multiSelect;
        this.onMultiChange = onMultiChange;
        this.pinned = pinned;
        this.onPinChange = onPinChange;
        this.settings = settings;
        this.pageItems = pageItems;
        this.expandedIds = expandedIds;
        this.onIdChange = onIdChange;
        this.startIndex = startIndex;
        this.onIndexChange = onIndexChange;
        this.compact = compact;
        this.onCompactChange = onCompactChange;
        this.onScrollChange = onScrollChange;
        this.onRefresh = onRefresh;
        this.onSearch = onSearch;
        this.onBack = onBack;
        this.onDismiss = onDismiss;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.onReorder = onReorder;
        this.tabs = tabs;
        this.pagerState = pagerState;
        this.onPageSettled = onPageSettled;
        this.onPageSwipe = onPageSwipe;
        this.onPageLoad = onPageLoad;
        this.uiState = uiState;
        this.viewModel = viewModel;
        this.navController = navController;
        this.repository = repository;
        this.context = context;
        this.preferences = preferences;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
        this.flagsC = flagsC;
        this.flagsD = flagsD;
    }

    @Override
    public Object invoke(Object p0, Object p1) {
        ((Number)p1).intValue();
        // ORing in 1 sets the lowest bit of the first word, which Compose reads as a request to
        // run this call rather than skip it; updateChangedFlags then prepares each word for reuse
        // in the recomposition.
        final int updatedChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flagsA | 1);
        final int updatedChangedFlags_1 = RecomposeScopeImplKt.updateChangedFlags(this.flagsB);
        final int updatedChangedFlags_2 = RecomposeScopeImplKt.updateChangedFlags(this.flagsC);
        final int updatedChangedFlags_3 = RecomposeScopeImplKt.updateChangedFlags(this.flagsD);
        // p0 must be the Composer of the current recomposition; it and the four updated words go
        // after the captured arguments, matching the parameter order of TransferDataDialogs.
        TransferScreenKt.TransferDataDialogs(this.enabled, this.onFirstChange, this.expanded, this.onExpandChange, this.visible, this.onVisibleChange, this.selectable, this.onSelectChange, this.onItemClick, this.multiSelect, this.onMultiChange, this.pinned, this.onPinChange, this.settings, this.pageItems, this.expandedIds, this.onIdChange, this.startIndex, this.onIndexChange, this.compact, this.onCompactChange, this.onScrollChange, this.onRefresh, this.onSearch, this.onBack, this.onDismiss, this.onConfirm, this.onCancel, this.onReorder, this.tabs, this.pagerState, this.onPageSettled, this.onPageSwipe, this.onPageLoad, this.uiState, this.viewModel, this.navController, this.repository, this.context, this.preferences, (Composer)p0, updatedChangedFlags, updatedChangedFlags_1, updatedChangedFlags_2, updatedChangedFlags_3);
        return kotlin.Unit.INSTANCE;
    }
}

/*
 * Captures every argument of PhotoContentContainer plus four changed-flag masks, so the container
 * can be called again later with the same values. Invoking it with a Composer ignores the value of
 * the second argument and derives four fresh masks through
 * RecomposeScopeImplKt.updateChangedFlags. It then forwards all captured fields in order, together
 * with the composer. No field changes after construction, so each invocation repeats the same
 * call.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.transfer3.PhotoCacheManager;
import app.camera.CameraBrand;
import app.camera.UsbCameraSession;
import kotlinx.coroutines.flow.StateFlow;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CoroutineScope;
import app.camera3.PhotoUploadManager;
import app.camera3.UploadQueueManager;

/**
 * Implemented as a raw Function2 whose first argument must be a Composer and whose second must be
 * an Integer. Other types fail with ClassCastException in invoke.
 */
public final class ImportListContent implements Function2 {
    public final Modifier modifier;
    public final StateFlow items;
    public final StateFlow selectedItems;
    public final PagerState pager;
    public final List entries;
    public final String query;
    public final int count;
    public final List groups;
    public final Map extras;
    public final Set checkedKeys;
    public final Set hiddenKeys;
    public final boolean flagM;
    public final boolean flagN;
    public final String path;
    public final boolean flagP;
    public final PhotoCacheManager settings;
    public final UsbCameraSession progress;
    public final PhotoUploadManager config;
    public final UploadQueueManager callbacks;
    public final CoroutineScope navigator;
    public final Function2 onEventA;
    public final Function2 onEventB;
    public final Function1 onSort;
    public final int firstVisible;
    public final int lastVisible;
    public final boolean flagA;
    public final boolean flagB;
    public final Function0 onRefresh;
    public final LazyGridState gridState;
    public final CameraBrand filter;
    public final Pair lazyContent;
    public final Function0 onOpen;
    public final Function3 onAction;
    public final Function1 onSelect;
    public final Function0 onBack;
    public final Function0 onClose;
    public final kotlin.jvm.functions.Function4 onChange;
    /**
     * The four masks are stored exactly as passed, and invoke never writes them back. Each
     * invocation derives fresh masks from these stored values.
     */
    public final int changedFlagsA;
    public final int changedFlagsB;
    public final int changedFlagsC;
    public final int changedFlagsD;

    /**
     * Values are stored in the container's parameter order. Several neighbours share a type, for
     * example two StateFlow, two Set and two Function2 values. Swapping such a pair compiles
     * but routes the wrong value to the wrong slot.
     */
    public ImportListContent(Modifier modifier, StateFlow mutableItemList, StateFlow mutableItemList2, PagerState pagerState, List list, String str, int i, List list2, Map map, Set set, Set set2, boolean z, boolean z2, String str2, boolean z3, PhotoCacheManager photoCacheManager, UsbCameraSession usbCameraSession, PhotoUploadManager photoUploadManager, UploadQueueManager uploadQueueManager, CoroutineScope coroutineScope, Function2 function2, Function2 function22, Function1 function1, int i2, int i3, boolean z4, boolean z5, Function0 function0, LazyGridState lazyGridState, CameraBrand cameraBrand, Pair lazy, Function0 function02, Function3 function3, Function1 function12, Function0 function03, Function0 function04, kotlin.jvm.functions.Function4 function32, int i4, int i5, int i6, int i7) {
        // Assignments mirror parameter order one to one. Adding a parameter to the container means
        // adding a field, a constructor parameter and an argument in invoke at the same position.
        this.modifier = modifier;
        this.items = mutableItemList;
        this.selectedItems = mutableItemList2;
        this.pager = pagerState;
        this.entries = list;
        this.query = str;
        this.count = i;
        this.groups = list2;
        this.extras = map;
        this.checkedKeys = set;
        this.hiddenKeys = set2;
        this.flagM = z;
        this.flagN = z2;
        this.path = str2;
        this.flagP = z3;
        this.settings = photoCacheManager;
        this.progress = usbCameraSession;
        this.config = photoUploadManager;
        this.callbacks = uploadQueueManager;
        this.navigator = coroutineScope;
        this.onEventA = function2;
        this.onEventB = function22;
        this.onSort = function1;
        this.firstVisible = i2;
        this.lastVisible = i3;
        this.flagA = z4;
        this.flagB = z5;
        this.onRefresh = function0;
        this.gridState = lazyGridState;
        this.filter = cameraBrand;
        this.lazyContent = lazy;
        this.onOpen = function02;
        this.onAction = function3;
        this.onSelect = function12;
        this.onBack = function03;
        this.onClose = function04;
        this.onChange = function32;
        this.changedFlagsA = i4;
        this.changedFlagsB = i5;
        this.changedFlagsC = i6;
        this.changedFlagsD = i7;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The composer is handed straight to the container. This object starts and ends no group
        // of its own.
        Composer $composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // OR-ing 1 sets the lowest bit of the first mask, which the Compose runtime treats as a
        // forced run. For example, a stored mask of 6 becomes 7 before the update.
        int $changed = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsA | 1);
        // The other three masks go through updateChangedFlags without OR-ing 1, so only the first
        // mask carries the forced bit.
        int $dirty1 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsB);
        int $dirty3 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsC);
        int $dirty5 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsD);
        // Argument order must match PhotoContentContainer exactly. The thirty-seven captured
        // values come first, then the composer, then the four derived masks.
        MainContentAreaKtKt.PhotoContentContainer(modifier, items, selectedItems, pager, entries, query, count, groups, extras, checkedKeys, hiddenKeys, flagM, flagN, path, flagP, settings, progress, config, callbacks, navigator, onEventA, onEventB, onSort, firstVisible, lastVisible, flagA, flagB, onRefresh, gridState, filter, lazyContent, onOpen, onAction, onSelect, onBack, onClose, onChange, $composer, $changed, $dirty1, $dirty3, $dirty5);
        // Returns Unit because the container is called for its effect on the composition, not for
        // a value.
        return Unit.INSTANCE;
    }
}

/*
 * Captures all twenty-five arguments of MTPImportScreen plus three changed-flag masks, so the
 * screen can be called again with the same inputs. Invoking it with a Composer derives three fresh
 * masks through RecomposeScopeImplKt.updateChangedFlags, setting the lowest bit of the first one
 * only. It then forwards every captured value, the composer, the three masks and a trailing 0. No
 * field changes after construction, so repeated invocations produce the same call.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MTPImportScreenUpdater implements Function2 {
    public final String $title;
    public final List $items;
    /**
     * Boxed Integer, so null is a legal value and is forwarded without unboxing.
     */
    public final Integer $highlightedIndex;
    public final List $selectedIndices;
    public final boolean $isImporting;
    public final String $importResult;
    public final int $scaleX;
    public final boolean $showDevicePicker;
    public final boolean $isRefreshing;
    public final boolean $showNoDeviceDialog;
    public final String $message;
    public final int $total;
    public final boolean $isScanning;
    public final int $gridItemIndex;
    public final int $x;
    public final Function0 $onDismissNoDevice;
    /**
     * Three Function1 callbacks follow one another, and only their position tells MTPImportScreen
     * which is which.
     */
    public final Function1 $onItemClick;
    public final Function1 $onSelectionChange;
    public final Function1 $onHighlight;
    /**
     * onImportClick through onRefresh are five consecutive Function0 values, so the compiler
     * cannot catch a swap among them.
     */
    public final Function0 $onImportClick;
    public final Function0 $onSelectAll;
    public final Function0 $onInvertSelect;
    public final Function0 $onClear;
    public final Function0 $onRefresh;
    public final Modifier $modifier;
    /**
     * Three masks, matching the three int arguments that MTPImportScreen takes right after the
     * composer.
     */
    public final int $$changed;
    public final int $$changed1;
    public final int $$changed2;

    public MTPImportScreenUpdater(String str, List list, Integer num, List list2, boolean z, String str2, int i, boolean z2, boolean z3, boolean z4, String str3, int i2, boolean z5, int i3, int i4, Function0 function0, Function1 function1, Function1 function12, Function1 function13, Function0 function02, Function0 function03, Function0 function04, Function0 function05, Function0 function06, Modifier modifier, int i5, int i6, int i7) {
        this.$title = str;
        this.$items = list;
        this.$highlightedIndex = num;
        this.$selectedIndices = list2;
        this.$isImporting = z;
        this.$importResult = str2;
        this.$scaleX = i;
        this.$showDevicePicker = z2;
        this.$isRefreshing = z3;
        this.$showNoDeviceDialog = z4;
        this.$message = str3;
        this.$total = i2;
        this.$isScanning = z5;
        this.$gridItemIndex = i3;
        this.$x = i4;
        this.$onDismissNoDevice = function0;
        this.$onItemClick = function1;
        this.$onSelectionChange = function12;
        this.$onHighlight = function13;
        this.$onImportClick = function02;
        this.$onSelectAll = function03;
        this.$onInvertSelect = function04;
        this.$onClear = function05;
        this.$onRefresh = function06;
        this.$modifier = modifier;
        this.$$changed = i5;
        this.$$changed1 = i6;
        this.$$changed2 = i7;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer $composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // For a stored mask of 8, the first derived mask starts from 9. The second and third enter
        // the update with their stored bits unchanged.
        int $changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
        int $changed1 = RecomposeScopeImplKt.updateChangedFlags(this.$$changed1);
        int $changed2 = RecomposeScopeImplKt.updateChangedFlags(this.$$changed2);
        // The final 0 is a literal, not a field, and sits after the three masks in the call.
        MTPImportScreenKt.MTPImportScreen(this.$title, this.$items, this.$highlightedIndex, this.$selectedIndices, this.$isImporting, this.$importResult, this.$scaleX, this.$showDevicePicker, this.$isRefreshing, this.$showNoDeviceDialog, this.$message, this.$total, this.$isScanning, this.$gridItemIndex, this.$x, this.$onDismissNoDevice, this.$onItemClick, this.$onSelectionChange, this.$onHighlight, this.$onImportClick, this.$onSelectAll, this.$onInvertSelect, this.$onClear, this.$onRefresh, this.$modifier, $composer, $changed, $changed1, $changed2, 0);
        return Unit.INSTANCE;
    }
}

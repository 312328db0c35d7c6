/*
 * Bundles the arguments of one of five composable calls into a Function2 and replays the chosen
 * call when it is invoked with a Composer. kind selects the target, and first and second are
 * untyped slots whose meaning depends on kind, so each branch casts them back. The two typed
 * constructors fix kind at 0 or 1. Kinds 2, 3 and the default branch are reachable only through
 * the general constructor, whose caller must supply matching slot types.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.helpers.CommonUtils;
import app.ui.transfer.PrivaRioComponentsKt;
import app.ui.transfer.TransferDialogsKt;
import app.camera3.QueueStats;

import java.util.List;

public final class SwitchingComposable implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final Object first;
    public final boolean flag;
    public final Object second;
    public final int changedFlags;

    /**
     * Kind 0: the photo list in first and the grid state in second.
     */
    public SwitchingComposable(List first, boolean flag, LazyGridState second, int changedFlags) {
        this.kind = 0;
        this.first = first;
        this.flag = flag;
        this.second = second;
        this.changedFlags = changedFlags;
    }

    /**
     * Kind 1: the queue statistics in first and the action in second.
     */
    public SwitchingComposable(QueueStats stats, kotlin.jvm.functions.Function0 action, boolean flag, int changedFlags) {
        this.kind = 1;
        this.first = stats;
        this.second = action;
        this.flag = flag;
        this.changedFlags = changedFlags;
    }

    /**
     * Unlike the other constructors, this one takes flag first and kind last.
     */
    public SwitchingComposable(boolean flag, Object first, Object second, int changedFlags, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        switch (kind) {
            case 0:
                {
                    List items = (List) first;
                    LazyGridState gridState = (LazyGridState) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    PhotoGridScreenKt.autoScrollToNewPhotos(items, flag, gridState, composer, updatedFlags);
                    break;
                }
            case 1:
                {
                    QueueStats stats = (QueueStats) first;
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    CaptureDateCanvasKt.RemarkScreen(stats, action, flag, composer, updatedFlags);
                    break;
                }
            case 2:
                {
                    // Kind 2 expects a String in first and a Function0 in second; wrong types fail
                    // here with ClassCastException.
                    String text = (String) first;
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    CommonUtils.notifyLoadingDialog(flag, text, action, composer, updatedFlags);
                    break;
                }
            case 3:
                {
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) first;
                    Modifier modifier = (Modifier) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    // The action is stored in first, but the modifier is passed to
                    // CameraFlashOverlay ahead of it.
                    PrivaRioComponentsKt.CameraFlashOverlay(modifier, action, flag, composer, updatedFlags);
                    break;
                }
            // Any kind outside 0 to 3, negatives included, lands here and expects a Function0 in
            // first and a Function1 in second.
            default:
                {
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) first;
                    kotlin.jvm.functions.Function1 onResult = (kotlin.jvm.functions.Function1) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    TransferDialogsKt.ResultDialog(flag, action, onResult, composer, updatedFlags);
                    break;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}

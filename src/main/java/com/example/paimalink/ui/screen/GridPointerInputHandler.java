/*
 * Pointer input handler that hands the whole gesture loop to detectDragSelection. It passes along
 * the three MutableState holders, the grid state, the threshold and the tap and long-press
 * callbacks exactly as captured at construction. Nothing here reads or writes the states itself.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function1;

public final class GridPointerInputHandler implements PointerInputEventHandler {
    public final MutableState selection;
    public final MutableState anchor;
    public final MutableState dragging;
    public final LazyGridState gridState;
    public final int threshold;
    public final Function1 onTap;
    public final Function1 onLongPress;

    /**
     * Arguments map in order: the first state becomes selection, the second anchor and the third
     * dragging, followed by the grid state, threshold, tap callback and long-press callback.
     */
    public GridPointerInputHandler(MutableState mutableState, MutableState mutableState2, MutableState mutableState3, LazyGridState lazyGridState, int i, Function1 valueCallback, Function1 valueCallback2) {
        this.selection = mutableState;
        this.anchor = mutableState2;
        this.dragging = mutableState3;
        this.gridState = lazyGridState;
        this.threshold = i;
        this.onTap = valueCallback;
        this.onLongPress = valueCallback2;
    }

    @Override
    public final Object invoke(PointerInputScope pointerInputScope, Continuation continuation) {
        MutableState mutableState = this.selection;
        MutableState mutableState2 = this.anchor;
        MutableState mutableState3 = this.dragging;
        LazyGridState lazyGridState = this.gridState;
        // detectDragSelection handles each gesture in awaitEachGesture, which keeps looping until the
        // pointer input scope is cancelled.
        Object result = MtpImportContentKt.detectDragSelection(pointerInputScope, mutableState, mutableState2, mutableState3, lazyGridState, this.threshold, this.onTap, this.onLongPress, continuation);
        // If detectDragSelection suspends, its COROUTINE_SUSPENDED marker is returned as is so the
        // calling coroutine suspends too. Any other result is replaced with Unit, so the helper's
        // own return value never reaches the caller.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}

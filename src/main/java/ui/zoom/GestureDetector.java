/*
 * Compose pointer-input handler whose kind field picks one of two gesture setups over one shared
 * FlingContext. Kind 0 runs awaitEachGesture, which repeats its block for each gesture, with a
 * SessionRetryAction combining a DeviceInfo, the DoubleTapHandler and a velocity-taking
 * ScrollHandler. Any other kind wires two ScrollHandlers, two ResultLambdas and a DeviceInfo into
 * an r0_2 passed to a0_2.j. All these callbacks share the same zoomable, so the press point and
 * long-press flag that one writes are what the others see.
 */
package ui.zoom;

import androidx.compose.foundation.gestures.ForEachGestureKt;
import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;
import androidx.lifecycle.r0_2;
import app.data.store.a0_2;
import app.camera3.ResultLambda;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import touch.gesture.SessionRetryAction;

public final class GestureDetector implements PointerInputEventHandler {

    /**
     * 0 selects the double-tap and fling setup; every other value takes the default branch.
     */
    public final int kind;
    public final FlingContext zoomable;

    public GestureDetector(FlingContext zoomable, int kind) {
        this.kind = kind;
        this.zoomable = zoomable;
    }

    @Override
    public Object invoke(PointerInputScope pointerInputScope, Continuation<? super Unit> continuation) {
        switch (kind) {
            case 0: {
                Object object = ForEachGestureKt.awaitEachGesture(
                        pointerInputScope,
                        new SessionRetryAction(
                                new DeviceInfo(zoomable, 0),
                                new DoubleTapHandler(zoomable),
                                new ScrollHandler(zoomable, 0),
                                null),
                        continuation);
                // Suspension is reported by returning COROUTINE_SUSPENDED unchanged, while any
                // completed result is replaced by Unit, so the caller never sees the gesture
                // loop's own value.
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                Object object2 = Unit.INSTANCE;
                if (object == coroutineSingletons) {
                    object2 = object;
                }
                return object2 == coroutineSingletons ? object2 : object2;
            }
            default: {
                // ScrollHandler kind 1 records each Offset it receives as the zoomable's
                // pressPoint, and kind 2 starts the long-press path when the zoomable allows it.
                ScrollHandler scrollHandler = new ScrollHandler(zoomable, 1);
                ScrollHandler scrollHandler2 = new ScrollHandler(zoomable, 2);
                ResultLambda resultLambda = new ResultLambda(zoomable);
                DeviceInfo deviceInfo2 = new DeviceInfo(zoomable, 1);
                ResultLambda resultLambda2 = new ResultLambda(zoomable);
                Object object = a0_2.j(
                        new r0_2(
                                pointerInputScope,
                                deviceInfo2,
                                resultLambda,
                                scrollHandler,
                                scrollHandler2,
                                resultLambda2,
                                null,
                                5), continuation);
                // Same result mapping as kind 0: suspension passes through and completion becomes
                // Unit.
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                Object object2 = Unit.INSTANCE;
                if (object == coroutineSingletons) {
                    object2 = object;
                }
                return object2 == coroutineSingletons ? object2 : object2;
            }
        }
    }
}

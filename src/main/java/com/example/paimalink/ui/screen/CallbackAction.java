package com.example.paimalink.ui.screen;

import app.camera.session.CameraManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * No-argument action. Kind 0 passes the stored long to a Function1 target. Any other kind treats
 * the target as a CameraManager and checks its session.
 */
public final class CallbackAction implements Function0 {
    public final int kind;
    public final Object target;
    public final long value;

    public CallbackAction(Object target, long j, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = j;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ((Function1) this.target).invoke(this.value);
                return Unit.INSTANCE;
            }
            default: {
                CameraManager cameraManager = (CameraManager) this.target;
                long j = this.value;
                // True only when the manager still has the captured generation and its session is ready.
                // Example: captured value 3 against current generation 4 gives false, even while
                // the session is ready.
                return Boolean.valueOf(cameraManager.getGeneration() == j && cameraManager.isReady());
            }
        }
    }
}

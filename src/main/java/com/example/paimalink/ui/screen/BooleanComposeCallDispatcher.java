/*
 * Restart lambda that Compose calls with a Composer to re-run one composable, picked by classId,
 * with the captured boolean and the captured change flags. The int that Compose passes in is cast
 * but never used.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import privario.ShootingScreenKt;
import kotlin.jvm.functions.Function2;

public final class BooleanComposeCallDispatcher implements Function2 {

    // Selects which composable is restarted.
    public final int classId;
    public final boolean value;
    public final int changed;

    /**
     * The argument order differs from the field order: the boolean comes first, the change flags
     * second and the selector third.
     */
    public BooleanComposeCallDispatcher(boolean z, int i, int i2) {
        this.classId = i2;
        this.value = z;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Selectors 0 and 1 both restart startupCleanupPrompt, and any other value, negative ones
        // included, restarts FlashOnCapture.
        switch (this.classId) {
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // ORing in 1 sets the force bit, so the restarted call recomposes instead of
                // skipping.
                StartupCleanupHostKt.startupCleanupPrompt(this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                StartupCleanupHostKt.startupCleanupPrompt(this.value, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                ShootingScreenKt.FlashOnCapture(this.value, composer3, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}

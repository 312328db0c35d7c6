/*
 * Restart lambda that re-runs one of four composables that take only a Composer and flags, picked
 * by classId. It passes the captured change flags with the force bit set.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.ui.transfer.CloudUploadSettingsPanelKt;
import kotlin.Unit;
import privario.ShootingScreenKt;
import kotlin.jvm.functions.Function2;

public final class ComposeCallDispatcher implements Function2 {

    // Selects which composable is restarted.
    public final int classId;
    public final int changed;

    /**
     * The argument order is the reverse of the field order: change flags first, selector second.
     */
    public ComposeCallDispatcher(int i, int i2) {
        this.classId = i2;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Selectors 0, 1 and 2 map to LoadingMoreIndicator, CloudUploadSettingsPanel and
        // PanelDivider. Every other value, negative ones included, restarts CapturingOverlay.
        switch (this.classId) {
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // The int from Compose is cast and discarded. The flags come from the captured
                // field, ORed with 1 so the restart is forced rather than skipped.
                PhotoGridScreenKt.LoadingMoreIndicator(composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                CloudUploadSettingsPanelKt.CloudUploadSettingsPanel(composer2, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                CloudUploadSettingsPanelKt.PanelDivider(composer3, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                Composer composer4 = (Composer) obj;
                ((Integer) obj2).intValue();
                ShootingScreenKt.CapturingOverlay(composer4, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}

package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.text.font.FontWeight;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Label of the startup cleanup prompt's confirm button (StartupCleanupButtonContent): while the
 * cleanup runs (the button is disabled) it says so, otherwise it offers to clean now.
 */
public final class StartupCleanupButtonLabel implements Function3 {
    public final boolean disabled;

    public StartupCleanupButtonLabel(boolean z) {
        this.disabled = z;
    }

    @Override
    public final Object invoke(Object rowScope, Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        if ((((Number) obj2).intValue() & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            ComposeCalls.Text__4IGK_g(this.disabled ? "正在清理..." : "立即清理", null, 0L, 0L, null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131038);
        }
        return Unit.INSTANCE;
    }
}

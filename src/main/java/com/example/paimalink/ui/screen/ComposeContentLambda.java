/*
 * Supplies four composable content bodies that each capture one value. They render a storage label
 * with free and total gigabytes, a title read from a State, a TextButton whose click callback is
 * built from a captured MutableState and remembered, and a plain text. Each branch runs its body
 * only when Compose cannot skip it, and wraps that body in trace events while tracing is on.
 * Otherwise it calls skipToGroupEnd so the content emitted earlier stays. The captured value's
 * type must match kind.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.unit.TextUnitKt;

import java.util.Arrays;


public final class ComposeContentLambda implements kotlin.jvm.functions.Function2 {
    /**
     * Holds an MtpStorageInfo for kind 0, a State holding a String for kind 1, a MutableState for
     * kind 2 and a String for any other kind.
     */
    public final Object captured;
    // Selects which composable content this lambda renders
    public final int kind;

    public ComposeContentLambda(Object obj, int i) {
        this.kind = i;
        this.captured = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer tmp1;
        int $changed;
        switch (this.kind) {
            case 0:
                Composer $composer = (Composer) obj;
                $changed = ((Number) obj2).intValue();
                // The body is skipped only when the low two bits are 2 and the composer is
                // skipping. For example, $changed 2 while skipping takes the else branch, while
                // $changed 0, 1 or 3, or a non-skipping composer, composes the body.
                if (($changed & 3) != 2 || !$composer.getSkipping()) {
                    tmp1 = $composer;
                    if (ComposerKt.isTraceInProgress()) {
                        // The trace key and source string only label the trace event, which is
                        // emitted only while a trace is in progress.
                        ComposerKt.traceEventStart(-1947181387, $changed, -1, "com.example.paimalink.ui.screen.MTPImportScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MTPImportScreen.kt:226)");
                    }
                    MtpStorageInfo storage = (MtpStorageInfo) this.captured;
                    String text = storage.getName();
                    // Byte counts are shown in GB (1024^3 bytes)
                    if (storage.getTotalBytes() != 0) {
                        double d = 1073741824;
                        Object[] args = new Object[]{Double.valueOf(((double) storage.getFreeBytes()) / d)};
                        // String.format without a Locale uses the default locale, so the decimal
                        // separator can be a comma.
                        String freeGb = String.format("%.1f", Arrays.copyOf(args, 1));
                        double d2 = 1073741824;
                        Object[] args2 = new Object[]{Double.valueOf(((double) storage.getTotalBytes()) / d2)};
                        String totalGb = String.format("%.1f", Arrays.copyOf(args2, 1));
                        // For example, 5368709120 free and 32212254720 total bytes give "Name
                        // (5.0GB / 30.0GB)".
                        text = text + " (" + freeGb + "GB / " + totalGb + "GB)";
                    }
                    ComposeCalls.Text__4IGK_g(text, null, 0, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, tmp1, 0, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    tmp1 = $composer;
                    Composer composer2 = $composer;
                    // Skipping leaves the content emitted last time in place.
                    composer2.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                Composer $composer2 = (Composer) obj;
                $changed = ((Number) obj2).intValue();
                if (($changed & 3) != 2 || !$composer2.getSkipping()) {
                    tmp1 = $composer2;
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1299286906, $changed, -1, "com.example.paimalink.ui.screen.PhoneGalleryListScreen.<anonymous>.<anonymous> (PhoneGalleryListScreen.kt:128)");
                    }
                    // The State is read inside the content body, so a change to its value
                    // recomposes this title.
                    PhoneGalleryListScreenKt.GalleryListTitle((String) ((State) this.captured).getValue(), tmp1, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    tmp1 = $composer2;
                    Composer composer3 = $composer2;
                    composer3.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                Composer $composer3 = (Composer) obj;
                $changed = ((Number) obj2).intValue();
                if (($changed & 3) != 2 || !$composer3.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-448728221, $changed, -1, "com.example.paimalink.ui.screen.SettingsScreen.<anonymous> (SettingsScreen.kt:402)");
                    }
                    // The replace group keeps the remembered slot at a fixed position, so
                    // rememberedValue() returns the stored ActionCallback on each recomposition of
                    // this body.
                    $composer3.startReplaceGroup(-1145141421);
                    MutableState showHelpDialog = (MutableState) this.captured;
                    Object remembered = $composer3.rememberedValue();
                    // Empty marks the first composition. Only then is the callback built from the
                    // captured MutableState and stored, so TextButton gets the same instance
                    // across recompositions.
                    if (remembered == Composer.Companion.getEmpty()) {
                        remembered = new ActionCallback(showHelpDialog, 2);
                        $composer3.updateRememberedValue(remembered);
                    }
                    $composer3.endReplaceGroup();
                    // The button's content comes from the shared
                    // SettingsScreenLambdas.textButtonContent, not from this lambda's captured
                    // value.
                    ButtonKt.TextButton((kotlin.jvm.functions.Function0) remembered, null, false, null, null, null, null, null, null, SettingsScreenLambdas.textButtonContent, $composer3, 805306374, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    Composer composer4 = $composer3;
                    composer4.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            default:
                Composer $composer4 = (Composer) obj;
                $changed = ((Number) obj2).intValue();
                if (($changed & 3) != 2 || !$composer4.getSkipping()) {
                    tmp1 = $composer4;
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(109060976, $changed, -1, "com.example.paimalink.ui.components.HelpDialog.<anonymous> (SettingsPanelHost.kt:390)");
                    }
                    // Renders the captured String, passing 14 sp and 20 sp text units in the two
                    // positions where case 0 passes zeros.
                    ComposeCalls.Text__4IGK_g((String) this.captured, null, 0, TextUnitKt.getSp(14), null, null, null, 0, null, null, TextUnitKt.getSp(20), 0, false, 0, 0, null, null, tmp1, 3072, 6, 130038);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    tmp1 = $composer4;
                    Composer composer5 = $composer4;
                    composer5.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}

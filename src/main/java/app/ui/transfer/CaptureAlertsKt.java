/*
 * Shows capture-failure feedback for a camera session. An error-colored text with the running
 * failure count appears while that count is above zero, and a retry button appears while the
 * session's map of failed card reads is non-empty. Both values are collected from the session's
 * flows as Compose state, so a new emission recomposes this function. The restart lambda
 * registered at the end lets Compose rerun it with the same session.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.Map;

import app.camera.session.LumixCameraSession;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public abstract class CaptureAlertsKt {
    public static final void CaptureAlerts(final LumixCameraSession cameraManager, Composer $composer, final int $changed) {
        Composer $composer2 = $composer.startRestartGroup(-873502322);
        int $dirty = $changed;
        // When the caller gave no change info for the session, it is compared against the last
        // composition: 4 marks it changed, 2 marks it unchanged.
        if (($changed & 6) == 0) {
            $dirty |= $composer2.changedInstance(cameraManager) ? 4 : 2;
        }
        // The body is skipped only when the session is unchanged, no forced-recomposition bit is
        // set and the composer allows skipping.
        if (($dirty & 3) != 2 || !$composer2.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-873502322, $dirty, -1, "com.example.paimalink.ui.components.LumixCaptureAlerts (LumixControlPanel.kt:47)");
            }
            State totalCaptureFailures$delegate = SnapshotStateKt.collectAsState(cameraManager.getFailureCount(), null, $composer2, 0, 1);
            // A replace group brackets the optional text so the slot table stays aligned whether
            // or not the text is emitted.
            $composer2.startReplaceGroup(-978131331);
            if (((Number) totalCaptureFailures$delegate.getValue()).intValue() > 0) {
                ComposeCalls.Text__4IGK_g("内存拍摄读取或保存失败 " + ((Number) totalCaptureFailures$delegate.getValue()).intValue() + " 次", null, ComposeCalls.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme($composer2, MaterialTheme.$stable)), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, 0, 0, 131066);
            }
            $composer2.endReplaceGroup();
            final State memoryBufferFailedCards$delegate = SnapshotStateKt.collectAsState(cameraManager.failedCardReads, null, $composer2, 0, 1);
            if (!((Map) memoryBufferFailedCards$delegate.getValue()).isEmpty()) {
                $composer2.startReplaceGroup(-978124418);
                // The retry callback is rebuilt only when a different session instance arrives or
                // nothing was stored yet, which keeps one stable click lambda across
                // recompositions.
                boolean changed = $composer2.changedInstance(cameraManager);
                Object it$iv = $composer2.rememberedValue();
                if (changed || it$iv == Composer.Companion.getEmpty()) {
                    it$iv = (Function0) () -> { cameraManager.retryFailedCardReads(); return kotlin.Unit.INSTANCE; };
                    $composer2.updateRememberedValue(it$iv);
                }
                $composer2.endReplaceGroup();
                ButtonKt.TextButton((Function0) it$iv, null, false, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(573810847, true, new StateLabelContent(memoryBufferFailedCards$delegate, 1), $composer2, 54), $composer2, 805306368, 510);
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            // Registers how to rerun this function, passing the original $changed rather than
            // $dirty.
            endRestartGroup.updateScope(new com.example.paimalink.ui.screen.ContentLambda(cameraManager, $changed, 1));
        }
    }
}

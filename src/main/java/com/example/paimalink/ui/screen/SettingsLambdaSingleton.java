/*
 * Draws one of two fixed texts for the settings screen, selected by index: 0 shows the screen
 * title, and any other value shows the unbind confirmation paragraph at 14 sp. The two static
 * instances cover both cases, so call sites can share them instead of allocating new lambdas.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Singleton lambda holder for SettingsScreen texts
 */
public final class SettingsLambdaSingleton implements Function2 {
    /**
     * 0 picks the title. Every other value, including the 1 used by confirmDialogTextLambda, picks
     * the confirmation paragraph.
     */
    public final int index;

    public static final SettingsLambdaSingleton settingsTitleLambda = new SettingsLambdaSingleton(0);
    public static final SettingsLambdaSingleton confirmDialogTextLambda = new SettingsLambdaSingleton(1);

    public SettingsLambdaSingleton(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object p0, Object /* Int */ p1) {
        switch (this.index) {
            case 0: {
                Composer composer = (Composer) p0;
                int $changed = ((Number) p1).intValue();
                // Both branches skip together with the caller when the low change bits report no
                // change and the composer allows skipping, since neither text depends on any
                // input.
                if ((($changed & 3) != 2) || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-266091374, $changed, -1, "com.example.paimalink.ui.screen.ComposableSingletons$SettingsScreenKt.lambda-1.<anonymous> (SettingsScreen.kt:72)");
                    }
                    // Only the string is supplied; every other style argument is left zero or
                    // null.
                    ComposeCalls.Text__4IGK_g("设置", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) p0;
                int $changed = ((Number) p1).intValue();
                if ((($changed & 3) != 2) || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1583471680, $changed, -1, "com.example.paimalink.ui.screen.ComposableSingletons$SettingsScreenKt.lambda-7.<anonymous> (SettingsScreen.kt:359)");
                    }
                    // The paragraph warns that unbinding needs a network connection and server
                    // confirmation. It says that afterwards this phone can no longer open the
                    // server album or upload, and that reuse requires scanning the desktop binding
                    // QR code again. The double newline sets the closing question apart.
                    String text = "此操作需要联网并由服务器确认。解绑成功后，本手机将立即不能打开服务器相册或继续上传，下次使用需要重新扫描电脑端“手机绑定”二维码。\n\n确定要继续吗？";
                    // Font size is fixed at 14 sp, while the remaining style values stay unset as
                    // in the title branch.
                    ComposeCalls.Text__4IGK_g(text, null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}

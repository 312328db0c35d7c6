/*
 * Composable content for two switch rows of the cloud upload settings, selected by kind and fed by
 * a State holding CloudUploadPrefs. Kind 0 shows the USB auto-upload flag and passes whether a
 * default gallery is set as the second PanelSwitch argument; any other kind shows the Wi-Fi-only
 * flag with false there. Each branch remembers a SettingChangeCallback keyed on the context, kind
 * 1 or 2 respectively, so a toggle passes the new Boolean into saveSettings.
 */
package app.ui.transfer;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import app.camera3.CloudUploadPrefs;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

public final class UploadSettingsComposable implements Function2 {
    public final int kind;

    public final Context context;
    public final State state;

    public UploadSettingsComposable(Context context, State state, int kind) {
        this.kind = kind;

        this.context = context;
        this.state = state;
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) data;
                int changed = ((Number) data2).intValue();
                // Skips the row through skipToGroupEnd only when the low two bits of changed are 2
                // and the composer is skipping; otherwise the prefs are read again and the switch
                // redrawn.
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-2131126946, changed, -1, "com.example.paimalink.ui.components.CloudUploadSettingsPanel.<anonymous>.<anonymous>.<anonymous> (CloudUploadSettingsPanel.kt:108)");
                    }
                    // Reading state.getValue during composition subscribes this content to the
                    // state, so a new CloudUploadPrefs value triggers recomposition.
                    boolean usbAutoUpload = ((CloudUploadPrefs) this.state.getValue()).getUsbAutoUploadToCloud();
                    // Example: a null default gallery id makes hasGallery false, which goes in the
                    // PanelSwitch position that SwitchComposable names enabled.
                    boolean hasGallery = ((CloudUploadPrefs) this.state.getValue()).getDefaultGalleryId() != null;
                    // Remember the callback for as long as the context instance stays the same.
                    composer.startReplaceGroup(1142020292);
                    boolean changedInstance = composer.changedInstance(this.context);
                    Object remembered = composer.rememberedValue();
                    // A new callback is also built on first composition, when rememberedValue
                    // returns the Empty sentinel, and is then stored for later passes.
                    if (changedInstance || remembered == Composer.Companion.getEmpty()) {
                        // Kind 1 of SettingChangeCallback casts the switch value to Boolean and
                        // saves it through ScopeUpdaterLambda variant 0.
                        remembered = new SettingChangeCallback(this.context, 1);
                        composer.updateRememberedValue(remembered);
                    }
                    Function1 onChange = (Function1) remembered;
                    composer.endReplaceGroup();
                    CloudUploadSettingsPanelKt.PanelSwitch(usbAutoUpload, hasGallery, onChange, composer, 0, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            default: {
                Composer composer = (Composer) data;
                int changed = ((Number) data2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(81288991, changed, -1, "com.example.paimalink.ui.components.CloudUploadSettingsPanel.<anonymous>.<anonymous>.<anonymous> (CloudUploadSettingsPanel.kt:114)");
                    }
                    // Unlike the first branch, no gallery check applies here; the second
                    // PanelSwitch argument is the constant false and the last argument is 2
                    // instead of 0.
                    boolean wifiOnly = ((CloudUploadPrefs) this.state.getValue()).getWifiOnly();
                    // Remember the callback for as long as the context instance stays the same.
                    composer.startReplaceGroup(1142028628);
                    boolean changedInstance = composer.changedInstance(this.context);
                    Object remembered = composer.rememberedValue();
                    if (changedInstance || remembered == Composer.Companion.getEmpty()) {
                        // Kind 2 saves the Boolean through ScopeUpdaterLambda variant 1, kept
                        // apart from the USB row's callback.
                        remembered = new SettingChangeCallback(this.context, 2);
                        composer.updateRememberedValue(remembered);
                    }
                    Function1 onChange = (Function1) remembered;
                    composer.endReplaceGroup();
                    CloudUploadSettingsPanelKt.PanelSwitch(wifiOnly, false, onChange, composer, 0, 2);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
        }
    }
}

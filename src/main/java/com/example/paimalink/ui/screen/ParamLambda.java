/*
 * Replays one of ten composables that each take three captured values plus the caller's changed
 * bits. The general constructor stores payload, context and modifier in that order with an
 * explicit kind; the second constructor sets kind 3 for ReprintPanel. The slots carry whatever
 * each kind needs whatever their names: kind 2, for example, keeps a Function1 in context and a
 * Function0 in modifier. Casts happen only in invoke, so a mismatch throws ClassCastException
 * there.
 */
package com.example.paimalink.ui.screen;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.io.File;

import app.booth.BoothTemplate;
import app.booth.CaptureState;
import app.booth.PaneOrientation;
import app.booth.SourceReadyState;
import app.ui.transfer.MtpImportOverlayKt;
import app.ui.transfer.PrivaRioPrintPanelKt;
import app.ui.transfer.ReprintPanelKt;
import app.ui.transfer.SettingsPanelHostKt;
import app.ui.transfer.TemplateBadgeKt;
import app.camera3.TemplateSelection;
import app.camera4.FrameState;
import app.mtp.importer.ImportState;
import app.pages.PrivaRioViewModel2;
import app.pages.PrivaRioPrintPanelState;
import privario.CaptureSourcePreviewKt;
import privario.PrivaRioScreens;
import privario.TemplateCardKt;

public final class ParamLambda implements kotlin.jvm.functions.Function2 {
    /**
     * Holds a Modifier for kinds 0, 1, 3, 5 and 6, a Function0 for kinds 2 and 4 and the default
     * kind, and a PaneOrientation for kinds 7 and 8.
     */
    public final Object modifier;
    public final Object payload;
    /**
     * Holds a String for kinds 0 and 4, a Function0 for 1 and 5, a Function1 for 2, a Context for
     * 3, a Float for 6, a SourceReadyState for 7, a CaptureState for 8 and a File for the default
     * kind.
     */
    public final Object context;
    public final int changedFlags;
    // Selects which composable this lambda invokes
    public final int kind;

    public ParamLambda(Object obj, Object obj2, Object obj3, int i, int i2) {
        this.kind = i2;
        this.payload = obj;
        this.context = obj2;
        this.modifier = obj3;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The second invoke argument is never read; any kind outside 0–8 reaches TemplateCard.
        switch (this.kind) {
            case 0:
                String str = (String) this.payload;
                String str2 = (String) this.context;
                Modifier modifier = (Modifier) this.modifier;
                // The label/value row is the settings screen's infoRow, its colour left at the default (bit 3 of the mask).
                app.ui.ComposeCalls.impl(SettingsScreenKt.class, "infoRow-ww6aTOc", str, str2, modifier, 0L, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), 8);
                return kotlin.Unit.INSTANCE;
            case 1:
                MtpImportOverlayKt.MTPImportProgressOverlay((ImportState) this.payload, (kotlin.jvm.functions.Function0) this.context, (Modifier) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 2:
                PrivaRioPrintPanelKt.PrivaRioPrintPanel((PrivaRioPrintPanelState) this.payload, (kotlin.jvm.functions.Function1) this.context, (kotlin.jvm.functions.Function0) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 3:
                // Reads context before payload, matching the kind-3 constructor, which stores the
                // Context in context and the String in payload.
                ReprintPanelKt.ReprintPanel((Context) this.context, (String) this.payload, (Modifier) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 4:
                SettingsPanelHostKt.HelpDialog((String) this.payload, (String) this.context, (kotlin.jvm.functions.Function0) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 5:
                TemplateBadgeKt.TemplateBadge((TemplateSelection) this.payload, (kotlin.jvm.functions.Function0) this.context, (Modifier) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 6:
                // CaptureSourcePreview takes one more trailing int, passed as 0; the Float is cast
                // from context.
                CaptureSourcePreviewKt.CaptureSourcePreview((FrameState) this.payload, (Float) this.context, (Modifier) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), 0);
                return kotlin.Unit.INSTANCE;
            case 7:
                // Kinds 7 and 8 share the PrivaRioViewModel2 payload and the orientation, and
                // differ only in the state type in context and the host they call.
                PrivaRioScreens.ResultHost((PrivaRioViewModel2) this.payload, (SourceReadyState) this.context, (PaneOrientation) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 8:
                PrivaRioScreens.ShootingHost((PrivaRioViewModel2) this.payload, (CaptureState) this.context, (PaneOrientation) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            default:
                TemplateCardKt.TemplateCard((BoothTemplate) this.payload, (File) this.context, (kotlin.jvm.functions.Function0) this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Sets kind 3. Its Context-first order mirrors the ReprintPanel call, whereas the general
     * constructor takes the String first.
     */
    public ParamLambda(Context context, String str, Modifier modifier, int i) {
        this.kind = 3;
        this.context = context;
        this.payload = str;
        this.modifier = modifier;
        this.changedFlags = i;
    }
}

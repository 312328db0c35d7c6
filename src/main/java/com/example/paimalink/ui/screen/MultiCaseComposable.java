/*
 * A restart lambda that holds two arguments and a changed mask for one of eight composables. On
 * invoke it casts the arguments back and calls the composable chosen by variant again with forced
 * changed flags. Variants 0 to 6 cover a box label, the settings button, the EXIF dialog, an info
 * row, a photo preview, a session card and a layout card, and any other value runs the cloud
 * session effects again. It works only if each creator pairs the variant with arguments of the
 * matching types.
 */
package com.example.paimalink.ui.screen;

import android.graphics.Bitmap;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.booth.BoothLayout;

import app.ui.transfer.PhoneGalleryScreenKt;

import app.ui.transfer.PrivaRioComponentsKt;

import privario.PrivaRioScreens;

import kotlin.Unit;

import java.util.Map;

import app.camera3.CloudAlbumVerifier;

import app.camera3.UploadQueueManager;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function2;

import app.pages.BoothSession;

import app.transfer3.TransferScreenKt;

public final class MultiCaseComposable implements Function2 {
    public final int variant;

    public final Object primary;

    public final Object secondary;

    public final int changed;

    /**
     * The order is the changed mask first, then the variant, then the two arguments.
     */
    public MultiCaseComposable(int i, int i2, Object obj, Object obj2) {
        super();
        this.variant = i2;
        this.primary = obj;
        this.secondary = obj2;
        this.changed = i;
    }

    /**
     * This constructor always uses variant 3. The first string goes to secondary and the second to
     * primary, and the info-row branch reads secondary first, so InfoRow receives the strings in
     * constructor order.
     */
    public MultiCaseComposable(String str, String str2, int i) {
        super();
        this.variant = 3;
        this.secondary = str;
        this.primary = str2;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        switch (this.variant) {
            case 0:
                // If primary or secondary has the wrong type for the variant, the failure is a
                // ClassCastException here, not at construction.
                ActionButtons.BoxLabel((BoxScope) this.primary, (String) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 1:
                SettingsScreenKt.settingsButton((Function0) this.primary, (Modifier) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 2:
                PhoneGalleryScreenKt.ExifInfoDialog((Map) this.primary, (Function0) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 3:
                PhoneGalleryScreenKt.InfoRow((String) this.secondary, (String) this.primary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 4:
                PrivaRioComponentsKt.PhotoPreview((Bitmap) this.primary, (Modifier) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 5:
                PrivaRioScreens.SessionCard((BoothSession) this.primary, (Function0) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 6:
                PrivaRioScreens.LayoutCard((BoothLayout) this.primary, (Function0) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            // Every variant from 7 up, and any negative variant, lands here.
            default:
                TransferScreenKt.CloudSessionEffects((CloudAlbumVerifier) this.primary, (UploadQueueManager) this.secondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
        }
        return Unit.INSTANCE;
    }
}

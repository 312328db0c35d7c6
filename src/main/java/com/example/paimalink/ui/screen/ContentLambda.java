/*
 * Replays a single-argument composable call. The constructor stores one argument, the caller's
 * changed bits and a kind. invoke casts the argument to the type that kind's composable expects,
 * then calls it with the given Composer and the bits with bit 0 set. Any kind above 3, or below 0,
 * reaches the GalleryActivity branch.
 */
package com.example.paimalink.ui.screen;

import android.content.SharedPreferences;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.example.paimalink.GalleryActivity;

import app.ui.transfer.CaptureAlertsKt;
import app.ui.transfer.PcOfflineHintKt;
import app.ui.transfer.SettingsCardsKt;
import app.camera.session.LumixCameraSession;

public final class ContentLambda implements kotlin.jvm.functions.Function2 {
    /**
     * Its type must follow kind: Function0, LumixCameraSession, Modifier, SharedPreferences, then
     * GalleryActivity; a mismatch throws ClassCastException on invoke.
     */
    public final Object arg;
    public final int changedFlags;
    // Selects which composable this lambda invokes
    public final int kind;

    /**
     * Argument order is arg, flags, kind; swapping the two ints selects a different composable
     * without any error.
     */
    public ContentLambda(Object obj, int i, int i2) {
        this.kind = i2;
        this.arg = obj;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The second invoke argument is never read.
        switch (this.kind) {
            case 0:
                PhoneGalleryListScreenKt.GalleryItemHeader((kotlin.jvm.functions.Function0) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 1:
                CaptureAlertsKt.CaptureAlerts((LumixCameraSession) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 2:
                PcOfflineHintKt.PcOfflineHint((Modifier) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 3:
                SettingsCardsKt.StarTransferSetting((SharedPreferences) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            default:
                GalleryActivity activity = (GalleryActivity) this.arg;
                int stabilityBits = GalleryActivity.STABILITY_BITS;
                // CloudGalleryHost is called on the stored activity itself, so arg is the receiver
                // rather than a parameter.
                activity.CloudGalleryHost((Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
        }
    }
}

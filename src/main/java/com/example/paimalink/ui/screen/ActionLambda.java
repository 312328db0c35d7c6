/*
 * Bundles one composable call so it can be replayed later. A constructor stores up to four
 * arguments, the caller's changed-flag bits and a kind. invoke(composer, ignored) casts the slots
 * back to the parameter types of the composable that kind names and calls it with that composer.
 * The general constructor takes the kind explicitly. The typed constructors set kinds 1, 2, 3, 4
 * and 8 and place each argument in the slot its case reads, so arguments reach the composable in
 * constructor order. Every path returns kotlin.Unit.INSTANCE.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.example.paimalink.GalleryActivity;

import java.util.List;
import java.util.Map;

import booth.Event;
import app.booth.PaneOrientation;
import app.ui.transfer.GalleryPickerDialogKt;
import app.ui.transfer.TemplatePickerComponents;
import ui.dialog.UploadQueueComposables;
import app.camera3.PhoneGalleryManager;
import app.camera3.TemplateCatalogController;
import app.camera3.TemplatePickerRequest;
import domain.UploadTask;
import privario.ShootingScreenKt;
import privario.TemplatePickerScreenKt;
import transfer.CloudScreenState;

public final class ActionLambda implements kotlin.jvm.functions.Function2 {
    /**
     * A generic slot, like payload, primary and secondary, whose runtime type depends on kind; for
     * example kind 2 stores an ImageVector here and kind 5 a Function1.
     */
    public final Object callback;
    public final Object payload;
    public final Object primary;
    public final Object secondary;
    /**
     * These are the $changed bits the caller had when this lambda was built. Each case replays
     * them through updateChangedFlags with bit 0 set, which Compose reads as a forced
     * recomposition rather than a skip.
     */
    public final int changedFlags;
    // Selects which composable this lambda invokes and how the slots are read
    public final int kind;

    /**
     * In the general constructor, arguments land in payload, callback, primary and secondary in
     * that order, which is the order cases 0, 5, 6 and 7 pass them on. The flags int comes before
     * the kind int.
     */
    public ActionLambda(Object obj, Object obj2, Object obj3, Object obj4, int i, int i2) {
        this.kind = i2;
        this.payload = obj;
        this.callback = obj2;
        this.primary = obj3;
        this.secondary = obj4;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The second invoke argument is never read; only the Composer in obj is used. A kind
        // outside 0–7 falls through to the GalleryActivity branch.
        switch (this.kind) {
            case 0:
                String str = (String) this.payload;
                kotlin.jvm.functions.Function0 nodeFactory = (kotlin.jvm.functions.Function0) this.callback;
                kotlin.jvm.functions.Function0 nodeFactory2 = (kotlin.jvm.functions.Function0) this.primary;
                Modifier modifier = (Modifier) this.secondary;
                // Casting happens here, not at construction, so a slot of the wrong type shows up
                // as a ClassCastException only when the lambda runs.
                BindingConfirmationScreenKt.BindingConfirmationScreen(str, nodeFactory, nodeFactory2, modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 1:
                // Slots are read in the order callback, primary, payload, secondary, matching
                // where the kind-1 constructor stores its first to fourth arguments.
                PhoneGalleryListScreenKt.PhoneGalleryItem((kotlin.jvm.functions.Function0) this.callback, (kotlin.jvm.functions.Function0) this.primary, (kotlin.jvm.functions.Function0) this.payload, (kotlin.jvm.functions.Function0) this.secondary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 2:
                PhoneGalleryListScreenKt.GalleryActionButton((RowScope) this.payload, (ImageVector) this.callback, (String) this.primary, (kotlin.jvm.functions.Function0) this.secondary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 3:
                // Reads primary first: the kind-3 constructor put the PhoneGalleryManager there,
                // the String in payload, the Function1 in secondary and the Function0 in callback.
                GalleryPickerDialogKt.GalleryPickerDialog((PhoneGalleryManager) this.primary, (String) this.payload, (kotlin.jvm.functions.Function1) this.secondary, (kotlin.jvm.functions.Function0) this.callback, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 4:
                TemplatePickerComponents.templatePickerSheet((TemplateCatalogController) this.payload, (TemplatePickerRequest) this.primary, (kotlin.jvm.functions.Function0) this.callback, (kotlin.jvm.functions.Function1) this.secondary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 5:
                UploadQueueComposables.UploadTaskItem((UploadTask) this.payload, (kotlin.jvm.functions.Function1) this.callback, (kotlin.jvm.functions.Function1) this.primary, (kotlin.jvm.functions.Function1) this.secondary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 6:
                // FrameThumbnails takes a raw Map from callback, so for kind 6 the general
                // constructor's second argument must be a Map.
                ShootingScreenKt.FrameThumbnails((Event) this.payload, (Map) this.callback, (PaneOrientation) this.primary, (kotlin.jvm.functions.Function1) this.secondary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            case 7:
                // Kind 7 keeps the List in payload and the PaneOrientation in callback, so its
                // general-constructor arguments run List, PaneOrientation, Function1, Function1.
                TemplatePickerScreenKt.TemplateGrid((List) this.payload, (PaneOrientation) this.callback, (kotlin.jvm.functions.Function1) this.primary, (kotlin.jvm.functions.Function1) this.secondary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            default:
                GalleryActivity galleryActivity = (GalleryActivity) this.payload;
                CloudScreenState cloudScreenState = (CloudScreenState) this.secondary;
                kotlin.jvm.functions.Function0 nodeFactory3 = (kotlin.jvm.functions.Function0) this.callback;
                kotlin.jvm.functions.Function0 nodeFactory4 = (kotlin.jvm.functions.Function0) this.primary;
                int stabilityBits = GalleryActivity.STABILITY_BITS;
                // CloudScreenContent is an instance method, so the GalleryActivity in payload is
                // the receiver. The state comes from secondary, and the two Function0 values come
                // from callback then primary, as the kind-8 constructor stores them.
                galleryActivity.CloudScreenContent(cloudScreenState, nodeFactory3, nodeFactory4, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Sets kind 8, which only the default branch handles. That branch reads secondary first for
     * the state, so the state is stored there.
     */
    public ActionLambda(GalleryActivity galleryActivity, CloudScreenState cloudScreenState, kotlin.jvm.functions.Function0 nodeFactory, kotlin.jvm.functions.Function0 nodeFactory2, int i) {
        this.kind = 8;
        this.payload = galleryActivity;
        this.secondary = cloudScreenState;
        this.callback = nodeFactory;
        this.primary = nodeFactory2;
        this.changedFlags = i;
    }

    /**
     * Sets kind 3; the manager goes to primary and the String to payload, mirroring the slot order
     * case 3 reads.
     */
    public ActionLambda(PhoneGalleryManager phoneGalleryManager, String str, kotlin.jvm.functions.Function1 valueCallback, kotlin.jvm.functions.Function0 nodeFactory, int i) {
        this.kind = 3;
        this.primary = phoneGalleryManager;
        this.payload = str;
        this.secondary = valueCallback;
        this.callback = nodeFactory;
        this.changedFlags = i;
    }

    public ActionLambda(TemplateCatalogController templateCatalogController, TemplatePickerRequest templatePickerRequest, kotlin.jvm.functions.Function0 nodeFactory, kotlin.jvm.functions.Function1 valueCallback, int i) {
        this.kind = 4;
        this.payload = templateCatalogController;
        this.primary = templatePickerRequest;
        this.callback = nodeFactory;
        this.secondary = valueCallback;
        this.changedFlags = i;
    }

    /**
     * Sets kind 2. The RowScope goes to payload and is passed as GalleryActionButton's first
     * argument, followed by the icon, label and click callback.
     */
    public ActionLambda(RowScope rowScope, ImageVector imageVector, String str, kotlin.jvm.functions.Function0 nodeFactory, int i) {
        this.kind = 2;
        this.payload = rowScope;
        this.callback = imageVector;
        this.primary = str;
        this.secondary = nodeFactory;
        this.changedFlags = i;
    }

    /**
     * Fixes kind 1; all four slots hold kotlin.jvm.functions.Function0 values, so swapping them passes every cast but
     * reorders the callbacks.
     */
    public ActionLambda(kotlin.jvm.functions.Function0 nodeFactory, kotlin.jvm.functions.Function0 nodeFactory2, kotlin.jvm.functions.Function0 nodeFactory3, kotlin.jvm.functions.Function0 nodeFactory4, int i) {
        this.kind = 1;
        this.callback = nodeFactory;
        this.primary = nodeFactory2;
        this.payload = nodeFactory3;
        this.secondary = nodeFactory4;
        this.changedFlags = i;
    }
}

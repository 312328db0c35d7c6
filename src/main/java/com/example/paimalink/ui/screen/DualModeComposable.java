/*
 * A restart lambda shared by two screens. Each constructor records in variant which screen it
 * serves and stores that screen's arguments in generic Object and function fields. invoke casts
 * them back and calls the matching composable again with the composer and forced changed flags.
 * Variant 0 runs PhoneGalleryListScreen again with a PhoneGalleryManager, and variant 1 runs
 * ShootingSidePanel again with a CaptureState, a map, a list and a pane orientation. The fields
 * hold different types in each variant, so what a field means depends on variant.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.booth.PaneOrientation;

import app.booth.CaptureState;

import privario.ShootingScreenKt;

import kotlin.Unit;

import java.util.List;
import java.util.Map;

import app.camera3.PhoneGalleryManager;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function2;

public final class DualModeComposable implements Function2 {
    public final int changed;

    /**
     * Selects the target screen. Only the constructors set it: 0 for the gallery list and 1 for
     * the shooting panel.
     */
    public final int variant;

    public final Object model;

    public final Object primary;

    public final Object secondary;

    public final Object tertiary;

    public final Function0 onAction;

    public final Function1 onFirstChange;

    public final Function1 onSecondChange;

    /**
     * The parameter order matches PhoneGalleryListScreen's, so invoke passes the fields back in
     * the same sequence.
     */
    public DualModeComposable(PhoneGalleryManager phoneGalleryManager, Function1 onFirstChange, Function1 onSecondChange, Function1 primary, Function1 secondary, Function0 onAction, Function0 tertiary, int i) {
        super();
        this.variant = 0;
        this.model = phoneGalleryManager;
        this.onFirstChange = onFirstChange;
        this.onSecondChange = onSecondChange;
        this.primary = primary;
        this.secondary = secondary;
        this.onAction = onAction;
        this.tertiary = tertiary;
        this.changed = i;
    }

    /**
     * In this variant, primary, secondary and tertiary hold the map, the list and the orientation
     * rather than functions, and the default branch of invoke casts them to those types.
     */
    public DualModeComposable(CaptureState state, Map map, List list, PaneOrientation paneOrientation, Function0 onAction, Function1 onFirstChange, Function1 onSecondChange, int i) {
        super();
        this.variant = 1;
        this.model = state;
        this.primary = map;
        this.secondary = list;
        this.tertiary = paneOrientation;
        this.onAction = onAction;
        this.onFirstChange = onFirstChange;
        this.onSecondChange = onSecondChange;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any variant other than 0 takes the shooting-panel branch.
        switch (this.variant) {
            case 0:
                PhoneGalleryListScreenKt.PhoneGalleryListScreen((PhoneGalleryManager) this.model, this.onFirstChange, this.onSecondChange, (Function1) this.primary, (Function1) this.secondary, this.onAction, (Function0) this.tertiary, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            default:
                ShootingScreenKt.ShootingSidePanel((CaptureState) this.model, (Map) this.primary, (List) this.secondary, (PaneOrientation) this.tertiary, this.onAction, this.onFirstChange, this.onSecondChange, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
        }
        return Unit.INSTANCE;
    }
}

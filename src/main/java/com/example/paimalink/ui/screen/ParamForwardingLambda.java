/*
 * A restart lambda for ActionButtons.CameraButton. It stores the container color, shape,
 * elevation, enabled flag and content callback in constructor order. When invoked with a composer,
 * it calls the button again with those values and with the changed mask plus the
 * forced-recomposition bit.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function2;

public final class ParamForwardingLambda implements Function2 {
    public final int changed;

    public final Function0 content;

    public final boolean enabled;

    public final float elevation;

    public final long containerColor;

    public final int shape;

    /**
     * The changed mask is the last parameter here, after the callback, unlike the order in which
     * the fields are declared.
     */
    public ParamForwardingLambda(long j, int i, float f, boolean z, Function0 content, int i2) {
        super();
        this.containerColor = j;
        this.shape = i;
        this.elevation = f;
        this.enabled = z;
        this.content = content;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ActionButtons.CameraButton(this.containerColor, this.shape, this.elevation, this.enabled, this.content, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}

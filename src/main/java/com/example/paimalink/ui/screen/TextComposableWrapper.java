/*
 * A restart lambda for two composables that each take a single text. Variant 0 calls the gallery
 * list title again and any other variant calls a centered message again, each with the stored text
 * and the changed mask plus the forced bit.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import privario.PrivaRioScreens;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

public final class TextComposableWrapper implements Function2 {
    public final int variant;

    public final String text;

    public final int changed;

    /**
     * The arguments are the text, the changed mask, then the variant, so callers must not swap the
     * two ints.
     */
    public TextComposableWrapper(String str, int i, int i2) {
        super();
        this.variant = i2;
        this.text = str;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                PhoneGalleryListScreenKt.GalleryListTitle(this.text, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            default:
                PrivaRioScreens.CenteredMessage(this.text, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
        }
        return Unit.INSTANCE;
    }
}

/*
 * Replays a label-and-click composable. Kind 0 calls GalleryListFooter and any other kind calls
 * EmptyTemplates, each with the stored label, the onClick callback and the caller's changed bits
 * with bit 0 set. The second invoke argument is ignored.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import privario.TemplatePickerScreenKt;

public final class ScreenUpdateLambda implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.functions.Function0 onClick;
    public final String label;
    public final int changedFlags;
    public final int kind;

    /**
     * Takes the label, the callback, the flags and then the kind, which comes last.
     */
    public ScreenUpdateLambda(String str, kotlin.jvm.functions.Function0 nodeFactory, int i, int i2) {
        this.kind = i2;
        this.label = str;
        this.onClick = nodeFactory;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                PhoneGalleryListScreenKt.GalleryListFooter(this.label, this.onClick, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            default:
                TemplatePickerScreenKt.EmptyTemplates(this.label, this.onClick, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
        }
    }
}

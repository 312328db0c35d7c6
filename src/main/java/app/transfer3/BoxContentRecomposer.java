/*
 * Restart lambda that runs TemplateBadgeHost again with the captured box scope, controller and
 * visibility when Compose recomposes that scope. Both mode branches make the same call, so the
 * mode value does not change what happens.
 */
package app.transfer3;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera3.TemplateCatalogController;

public final class BoxContentRecomposer implements kotlin.jvm.functions.Function2 {
    public final int mode;
    public final BoxScope scope;
    public final TemplateCatalogController content;
    public final boolean visible;
    public final int changedFlags;

    public BoxContentRecomposer(BoxScope scope, TemplateCatalogController content, boolean visible, int changedFlags, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.content = content;
        this.visible = visible;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerObj, Object changed) {
        int mode = this.mode;
        Composer composer = (Composer) composerObj;
        ((Integer) changed).intValue();
        switch (mode) {
            case 0:
                // The low bit is set on the captured flags before updateChangedFlags normalizes
                // them, which marks this call as a forced recomposition of the host rather than
                // one that may skip.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                TransferScreenKtKt.TemplateBadgeHost(scope, content, visible, composer, updateChangedFlags);
                break;
            default:
                int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                TransferScreenKtKt.TemplateBadgeHost(scope, content, visible, composer, updateChangedFlags1);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}

/*
 * Captures the arguments for StorageSelectDialog and replays them when invoked by the composer.
 * Both case branches make the same call with the same arguments, so caseIndex does not change what
 * is drawn.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ListComposable implements Function2 {
    public final boolean enabled;
    /**
     * The list is held by reference and passed to the dialog as it is.
     */
    public final List items;
    public final Function0 onDismiss;
    public final Function1 onSelect;
    public final int changedFlags;
    public final int caseIndex;

    /**
     * caseIndex comes last here but is the first field assigned.
     */
    public ListComposable(boolean enabled, List items, Function0 onDismiss, Function1 onSelect, int changedFlags, int caseIndex) {
        this.caseIndex = caseIndex;
        this.enabled = enabled;
        this.items = items;
        this.onDismiss = onDismiss;
        this.onSelect = onSelect;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.caseIndex) {
            case 0: {
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                // Each replay passes the stored changedFlags with the lowest bit set, so the
                // dialog recomposes instead of skipping.
                TransferDialogsKt.StorageSelectDialog(this.enabled, this.items, this.onDismiss, this.onSelect, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
            default: {
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                TransferDialogsKt.StorageSelectDialog(this.enabled, this.items, this.onDismiss, this.onSelect, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}

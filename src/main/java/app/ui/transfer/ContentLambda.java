package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Row content of the storage-select dialog's confirm button (GalleryTopBarContent case 3, kind 3):
 * its label, "确定" as TransferDialogs' StorageSelectDialog labels that button.
 */
public final class ContentLambda implements Function3 {
    public ContentLambda(MutableState selectedIds, int kind) {
    }

    @Override
    public final Object invoke(Object scope, Object p2, Object p3) {
        Composer composer = (Composer) p2;
        int changed = ((Number) p3).intValue();
        if ((changed & 17) != 16 || !composer.getSkipping()) {
            ComposeCalls.Text__4IGK_g("确定", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

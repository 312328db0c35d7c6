/*
 * Replays one of four composables that each take a boolean and a click callback. caseIndex, set at
 * construction, decides which one runs. Reusing one class for four targets means invoke must map
 * each index to the right callee.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.format.HttpUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import privario.ShootingScreenKt;

public final class MultiTargetComposable implements Function2 {
    public final boolean flag;
    public final Function0 onAction;
    public final int changedFlags;
    public final int caseIndex;

    /**
     * The parameters selected, onClick, flags and index are stored as flag, onAction, changedFlags
     * and caseIndex.
     */
    public MultiTargetComposable(boolean selected, Function0 onClick, int flags, int index) {
        this.caseIndex = index;
        this.flag = selected;
        this.onAction = onClick;
        this.changedFlags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // 0 selects GalleryOption, 1 AutoCard and 2 ShowUpdateCheckingDialog; any other value,
        // such as 3 or -1, falls through to CaptureButton.
        switch (this.caseIndex) {
            case 0: {
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                GalleryPickerDialogKt.GalleryOption(this.flag, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
            case 1: {
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                TemplatePickerComponentsKt.AutoCard(this.flag, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
            case 2: {
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                // Takes the same boolean, callback and forced flags as the other branches, even
                // though the callee sits in a different package.
                HttpUtils.ShowUpdateCheckingDialog(this.flag, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
            default: {
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                // The default branch also catches indexes that were never meant for it.
                ShootingScreenKt.CaptureButton(this.flag, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}

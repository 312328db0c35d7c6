/*
 * Serves two restart bodies from one class: one reruns ResultScreen and the other reruns
 * ShootingScreen, each with the arguments captured at construction. The constructor chosen fixes
 * kind, and kind fixes how the shared Object fields are cast back, so those fields hold different
 * types in each case. invoke adds the force bit to the saved flags and ignores its second
 * argument.
 */
package privario;

import android.graphics.Bitmap;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;
import java.util.Map;

import app.booth.BoothState;
import app.booth.PaneOrientation;
import app.booth.SourceReadyState;
import app.booth.CaptureState;
import app.camera4.FrameState;
import app.pages.PrivaRioPrintPanelState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MultiCaseLambda implements Function2 {
    // 0: result screen, 1: shooting screen
    public final int kind;
    /**
     * Holds a SourceReadyState for kind 0 and a CaptureState for kind 1; both are typed as
     * BoothState.
     */
    public final BoothState state;
    /**
     * A Bitmap in the result case, a FrameState in the shooting case.
     */
    public final Object bitmapOrFrame;
    /**
     * A PrivaRioPrintPanelState in the result case, a Map of thumbnails in the shooting case.
     */
    public final Object printPanelOrThumbnails;
    public final PaneOrientation orientation;
    public final Function1 callback;
    public final Function0 action;
    public final Function1 callback2;
    public final Function0 action2;
    /**
     * The extra Function0 result action in the result case, or the List in the shooting case.
     */
    public final Object actionOrList;
    public final int changed;

    /**
     * Builds the shooting variant. The callbacks and actions are stored by field name and later
     * passed in the order ShootingScreen takes them, with action before callback.
     */
    public MultiCaseLambda(CaptureState shootingState, FrameState frameState, Map map, List list, PaneOrientation paneOrientation, Function0 action, Function1 callback, Function1 callback2, Function0 action2, int i) {
        this.kind = 1;
        this.state = shootingState;
        this.bitmapOrFrame = frameState;
        this.printPanelOrThumbnails = map;
        this.actionOrList = list;
        this.orientation = paneOrientation;
        this.action = action;
        this.callback = callback;
        this.callback2 = callback2;
        this.action2 = action2;
        this.changed = i;
    }

    /**
     * Builds the result variant; here callback comes before action, matching ResultScreen's
     * parameter order.
     */
    public MultiCaseLambda(SourceReadyState resultState, Bitmap bitmap, PrivaRioPrintPanelState printPanelState, PaneOrientation paneOrientation, Function1 callback, Function0 action, Function1 callback2, Function0 action2, Function0 resultAction, int i) {
        this.kind = 0;
        this.state = resultState;
        this.bitmapOrFrame = bitmap;
        this.printPanelOrThumbnails = printPanelState;
        this.orientation = paneOrientation;
        this.callback = callback;
        this.action = action;
        this.callback2 = callback2;
        this.action2 = action2;
        this.actionOrList = resultAction;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any kind other than 0 takes the shooting branch. The two constructors set only 0 or 1,
        // so each branch's casts match the types stored for it.
        switch (this.kind) {
            case 0:
                SourceReadyState resultState = (SourceReadyState) this.state;
                Bitmap bitmap = (Bitmap) this.bitmapOrFrame;
                PrivaRioPrintPanelState printPanelState = (PrivaRioPrintPanelState) this.printPanelOrThumbnails;
                Function0 resultAction = (Function0) this.actionOrList;
                ResultScreenKt.ResultScreen(resultState, bitmap, printPanelState, this.orientation, this.callback, this.action, this.callback2, this.action2, resultAction, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                CaptureState shootingState = (CaptureState) this.state;
                FrameState frameState = (FrameState) this.bitmapOrFrame;
                Map map = (Map) this.printPanelOrThumbnails;
                List list = (List) this.actionOrList;
                ShootingScreenKt.ShootingScreen(shootingState, frameState, map, list, this.orientation, this.action, this.callback, this.callback2, this.action2, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}

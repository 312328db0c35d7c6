/*
 * Draws one thumbnail cell for a frame index, taking the index, the composer and change flags as
 * its three arguments. For each index it looks up the bitmap in the thumbnails map and marks the
 * cell selected when the index equals the capture state's current index. It also hands
 * FrameThumbnail a click action that calls the callback with that index. The click action is kept
 * in the composer's remembered slot, so the same lambda is reused until an input it depends on
 * changes.
 */
package privario;

import android.graphics.Bitmap;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.Map;

import app.booth.CaptureState;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class FrameThumbnailsContent implements Function3 {
    public final Map thumbnails;
    public final CaptureState state;
    public final Function1 callback;

    public FrameThumbnailsContent(Map map, CaptureState shootingState, Function1 callback) {
        this.thumbnails = map;
        this.state = shootingState;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int intValue = ((Number) obj).intValue();
        Composer composer = (Composer) obj2;
        int intValue2 = ((Number) obj3).intValue();
        // If the caller did not already report whether the index changed, the composer is asked: 4
        // marks it changed and 2 marks it unchanged.
        if ((intValue2 & 6) == 0) {
            intValue2 |= composer.changed(intValue) ? 4 : 2;
        }
        // Skips only when the index bits say unchanged, no forcing bit is set and the composer
        // allows skipping.
        if ((intValue2 & 19) == 18 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(957137714, intValue2, -1, "com.example.paimalink.ui.screen.privario.FrameThumbnails.<anonymous> (ShootingScreen.kt:132)");
            }
            // Map.get gives null when no thumbnail is stored for this index, and that null goes
            // straight to FrameThumbnail.
            Bitmap bitmap = (Bitmap) this.thumbnails.get(Integer.valueOf(intValue));
            CaptureState shootingState = this.state;
            // For example, with current index 2, the cell for index 2 is drawn selected and every
            // other cell is not.
            boolean z = intValue == shootingState.getCurrentIndex();
            composer.startReplaceGroup(681915809);
            boolean changedInstance = composer.changedInstance(shootingState);
            int i = intValue2 & 14;
            // By operator precedence this is changedInstance | (i == 4), so a changed index alone
            // is enough to rebuild the click action.
            boolean indexChanged = changedInstance | i == 4;
            Function1 callback = this.callback;
            boolean invalid = indexChanged | composer.changed(callback);
            // Remember the click action until the state, frame index or callback changes
            Object remembered = composer.rememberedValue();
            // The empty marker covers the first composition, when nothing has been remembered yet.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = (Function0) () -> callback.invoke(intValue);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            composer.endReplaceGroup();
            // Only the index's own change bits (i) are forwarded as flags; the other arguments
            // carry no change information.
            ShootingScreenKt.FrameThumbnail(intValue, bitmap, z, onClick, composer, i);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}

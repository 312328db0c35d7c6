/*
 * Draws the auto-mirrored back-arrow icon in white with a fixed content description. It is a
 * singleton composable body with no captured state, so ShootingScreenLambdas wraps this one
 * INSTANCE. Whether it skips depends only on the incoming flags, since there are no parameters to
 * compare.
 */
package privario;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.Color;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* compiled from: ShootingScreen.kt */
public final class BackArrowIcon implements Function2 {
    public static final BackArrowIcon INSTANCE = new BackArrowIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // When the low two flag bits equal 2 and the composer allows skipping, the earlier output
        // stands and nothing is drawn again.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                // This trace key is the same one ShootingScreenLambdas registers for backArrow, so
                // traces from this body match that registration.
                ComposerKt.traceEventStart(1410269376, intValue, -1, "com.example.paimalink.ui.screen.privario.ComposableSingletons$ShootingScreenKt.lambda-2.<anonymous> (ShootingScreen.kt:86)");
            }
            ComposeCalls.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "返回", null, ComposeCalls.getWhite_0d7_KjU(Color.Companion), composer, 3120, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}

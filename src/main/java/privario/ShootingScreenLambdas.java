/*
 * Creates three shared composable lambdas once at class load, pairing fixed keys with their
 * singleton bodies.
 */
package privario;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/* compiled from: ShootingScreen.kt */
public abstract class ShootingScreenLambdas {
    public static final ComposableLambda overlay = ComposableLambdaKt.composableLambdaInstance(-763979090, false, ShootingOverlayLambdas.shootingOverlay);
    /**
     * The key 1410269376 is the same one BackArrowIcon passes when tracing, so traces line up with
     * this registration.
     */
    public static final ComposableLambda backArrow = ComposableLambdaKt.composableLambdaInstance(1410269376, false, BackArrowIcon.INSTANCE);
    public static final ComposableLambda shootButtonLabel = ComposableLambdaKt.composableLambdaInstance(-1812143144, false, ShootButtonLabelKt.getShootButtonLabel());
}

/*
 * Holds three shared ComposableLambda instances for the large-image screen, built once at class
 * load with tracked false. The key of lambda3, -477076287, matches LargeImageLabelLambda's trace
 * key.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class LargeImageComposables {

    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(1629245464, false, LoadingTextContent.INSTANCE);

    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-18574138, false, CancelLabelContent.INSTANCE);

    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-477076287, false, LargeImageLabelLambda.INSTANCE);
}

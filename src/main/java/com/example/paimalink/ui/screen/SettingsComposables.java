package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Shared composable lambdas for the settings screen, built once at class initialization. Keys must
 * stay stable across builds.
 */
public abstract class SettingsComposables {

    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(1838748669, false, ComposableContentLambdas.settingsLambda1Content);

    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-362125355, false, ComposableContentLambdas.settingsLambda2Content);

    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-1268464110, false, ConfirmBindingButtonContent.INSTANCE);

    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(-1828257072, false, ComposableContentLambdas.settingsLambda4Content);
}

/*
 * Holds shared ComposableLambda instances, each built once at class load from a fixed key and a
 * content block, with tracked set to false. Callers pass these as slot content instead of creating
 * a lambda on each composition. TextButtonContent, for example, passes dismissButtonLambda as its
 * TextButton content.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons {

    /**
     * Where the block is shown, the keys match its trace keys: -1315767936 for lambda9 and
     * DeleteIconLambda2, and 226431905 for lambda6 and UnbindConfirmTitleLambda.
     */
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(-266091374, false, SettingsLambdaSingleton.settingsTitleLambda);

    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-1161272685, false, BackIconLambda2.INSTANCE);

    // Handed over as a plain Function3: a composable lambda wrapped in another fails the arity-3 cast when invoked
    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-1620474571, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) ComposableContentLambdas.singletonsLambda3Content::invoke);

    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(-1861902458, false, ComposableContentLambdas.singletonsLambda4Content);

    public static final ComposableLambda lambda5 = ComposableLambdaKt.composableLambdaInstance(2036335490, false, DeleteIconLambda.INSTANCE);

    public static final ComposableLambda lambda6 = ComposableLambdaKt.composableLambdaInstance(226431905, false, UnbindConfirmTitleLambda.INSTANCE);

    public static final ComposableLambda lambda7 = ComposableLambdaKt.composableLambdaInstance(-1583471680, false, SettingsLambdaSingleton.confirmDialogTextLambda);

    public static final ComposableLambda dismissButtonLambda = ComposableLambdaKt.composableLambdaInstance(747722236, false, ComposableContentLambdas.dismissButtonContent);

    public static final ComposableLambda lambda9 = ComposableLambdaKt.composableLambdaInstance(-1315767936, false, DeleteIconLambda2.INSTANCE);
}

/*
 * Holds one shared ComposableLambda, created once at class load around
 * SessionRetryAction.HOLDER_CONTENT under a fixed key and untracked.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdaHolder {
    public static final ComposableLambda lambda = ComposableLambdaKt.composableLambdaInstance(1326371673, false, SessionRetryAction.HOLDER_CONTENT);
}

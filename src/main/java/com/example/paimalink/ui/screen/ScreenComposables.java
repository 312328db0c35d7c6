/*
 * Creates seven shared ComposableLambda instances once, when the class is initialized, each
 * wrapping a fixed content block under its own fixed key. Callers reuse these instances rather
 * than building new lambdas on each composition. The false argument creates each one as untracked.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ScreenComposables {
  /**
   * The wrapped block, not the field name, decides what is drawn; this one wraps
   * BackArrowIconLambda.
   */
  public static final ComposableLambda headerLambda = ComposableLambdaKt.composableLambdaInstance(-962074228, false, BackArrowIconLambda.INSTANCE);

  public static final ComposableLambda emptyStateLambda = ComposableLambdaKt.composableLambdaInstance(997434395, false, SelectAllIconLambda.INSTANCE);

  public static final ComposableLambda toolbarLambda = ComposableLambdaKt.composableLambdaInstance(455927748, false, InvertSelectIconLambda.INSTANCE);

  public static final ComposableLambda bottomBarLambda = ComposableLambdaKt.composableLambdaInstance(862955235, false, DeselectIconLambda.INSTANCE);

  public static final ComposableLambda scannerLambda = ComposableLambdaKt.composableLambdaInstance(1089528018, false, SessionRetryAction.scanner);

  public static final ComposableLambda scannerOverlayLambda = ComposableLambdaKt.composableLambdaInstance(-1078714961, false, SessionRetryAction.scannerOverlay);

  /**
   * getCheckIconContent runs once at class initialization, and its result then serves every use of
   * this field.
   */
  public static final ComposableLambda dialogLambda = ComposableLambdaKt.composableLambdaInstance(-1099237158, false, CheckIconContentKt.getCheckIconContent());
}

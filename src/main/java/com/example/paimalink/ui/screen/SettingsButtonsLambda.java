/*
 * Supplies two composable button bodies selected by caseIndex, each building its click handler as
 * a remembered SettingsActionLambda from the captured objects. Case 0 is a settings-screen button
 * in the theme error colour, whose handler gets a coroutine scope, two MutableStates, a
 * BindingManager and a Context. The default case is a MainActivity text button whose handler gets
 * five MutableStates. The fields hold different objects depending on which constructor ran, and
 * invoke casts them back according to caseIndex.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import android.content.Context;

import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import app.camera3.BindingManager;
import app.transfer3.ComposableLambdas;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * 设置页确认按钮与 MainActivity 文本按钮
 */
public final class SettingsButtonsLambda implements Function2 {
    /**
     * 0 selects the settings button. Any other value, set only by the five-state constructor,
     * selects the text button.
     */
    public final int caseIndex;
    public final MutableState pendingState;
    public final MutableState confirmState;
    /**
     * Holds the CoroutineScope for case 0 and the third constructor state for case 1.
     */
    public final Object contextState;
    /**
     * Holds the BindingManager for case 0 and the fourth constructor state for case 1.
     */
    public final Object pathState;
    /**
     * Holds the Context for case 0. For case 1 it holds the fifth state, whose Boolean value
     * disables the text button when true.
     */
    public final Object enabledState;

    public SettingsButtonsLambda(kotlinx.coroutines.CoroutineScope scope, BindingManager factory, Context context, MutableState bindingScope, MutableState bindingResult) {
        this.caseIndex = 0;
        this.contextState = scope;
        this.pathState = factory;
        this.enabledState = context;
        this.pendingState = bindingScope;
        this.confirmState = bindingResult;
    }

    /**
     * Arguments are stored by position into fields with other names: the first and second go to
     * pendingState and confirmState, and the third to fifth go to contextState, pathState and
     * enabledState.
     */
    public SettingsButtonsLambda(MutableState contextState, MutableState pathState, MutableState enabledState, MutableState pendingState, MutableState confirmState) {
        this.caseIndex = 1;
        this.pendingState = contextState;
        this.confirmState = pathState;
        this.contextState = enabledState;
        this.pathState = pendingState;
        this.enabledState = confirmState;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.caseIndex) {
            case 0: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1123888347, changed, -1, "com.example.paimalink.ui.screen.SettingsScreen.<anonymous> (SettingsScreen.kt:368)");
                    }
                    composer.startReplaceGroup(-1145190862);
                    // The remembered handler is rebuilt when the scope, BindingManager or Context
                    // instance changes, since changedInstance compares by identity. The two
                    // MutableStates are not keys, because the holders themselves are passed.
                    boolean dirty = composer.changedInstance((kotlinx.coroutines.CoroutineScope) this.contextState) | composer.changedInstance((BindingManager) this.pathState) | composer.changedInstance((Context) this.enabledState);
                    Object cached = composer.rememberedValue();
                    if (dirty || cached == Composer.Companion.getEmpty()) {
                        cached = new SettingsActionLambda((kotlinx.coroutines.CoroutineScope) this.contextState, this.pendingState, this.confirmState, (BindingManager) this.pathState, (Context) this.enabledState, 2);
                        composer.updateRememberedValue(cached);
                    }
                    Function0 onClick = (Function0) cached;
                    composer.endReplaceGroup();
                    // Only the container colour is set, to the theme error colour, which is read
                    // on each run. The other colour arguments are left 0L.
                    ButtonColors colors = ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ComposeCalls.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), 0L, 0L, 0L, composer, ButtonDefaults.$stable << 12, 14);
                    ButtonKt.Button(onClick, null, false, null, colors, null, null, null, null, (kotlin.jvm.functions.Function3) ComposableSingletons.lambda3, composer, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(214909907, changed, -1, "com.example.paimalink.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:489)");
                    }
                    composer.startReplaceGroup(-1407924388);
                    MutableState pendingState = (MutableState) this.contextState;
                    MutableState confirmState = (MutableState) this.pathState;
                    Object cached = composer.rememberedValue();
                    // No keys are checked here, so the handler is built once on first composition
                    // and reused for as long as this slot exists.
                    if (cached == Composer.Companion.getEmpty()) {
                        // Receives the fifth constructor state first, then the first, second,
                        // third and fourth, in that order.
                        cached = new SettingsActionLambda((MutableState) this.enabledState, this.pendingState, this.confirmState, pendingState, confirmState);
                        composer.updateRememberedValue(cached);
                    }
                    Function0 onClick = (Function0) cached;
                    composer.endReplaceGroup();
                    // Disabled while the fifth state's value is true; that value must be a
                    // non-null Boolean. Reading it here subscribes the group, so flipping the flag
                    // recomposes the button.
                    ButtonKt.TextButton(onClick, null, !((Boolean) ((MutableState) this.enabledState).getValue()).booleanValue(), null, null, null, null, null, null, (kotlin.jvm.functions.Function3) ComposableLambdas.loadingLambda, composer, 805306374, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}

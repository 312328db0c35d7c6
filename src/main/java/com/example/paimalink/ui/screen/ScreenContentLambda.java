/*
 * Restart lambda that re-invokes one of four composables with stored arguments, selected by kind:
 * 0 updateCameraPreview, 1 CancelImportDialog, 2 AppTopBar.TopBar and 3 ChoiceSettingsCard. Each
 * constructor fixes the kind by its parameter types. The content and modifier fields hold
 * different types per kind and are cast back in invoke.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import app.ui.transfer.MtpImportOverlayKt;
import app.ui.transfer.SettingsPanelHostKt;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import topbar.AppTopBar;

public final class ScreenContentLambda implements Function2 {
    /**
     * Fixed by which constructor ran, not by an argument. The Modifier-and-Function1 constructor
     * gives 0, the two-Function0 one 1, the Function0-and-Function1 one 2 and the Function3 one 3.
     * In the kind-2 constructor, the int parameter named kind is stored as changed.
     */
    public final int kind;
    public final int flags;
    public final Function content;
    /**
     * Holds a Modifier for kinds 0 and 3 and a Function0 for kinds 1 and 2.
     */
    public final Object modifier;
    public final int changed;

    public ScreenContentLambda(int i, int i2, Function0 nodeFactory, Function0 nodeFactory2) {
        this.kind = 1;
        this.flags = i;
        this.content = nodeFactory;
        this.modifier = nodeFactory2;
        this.changed = i2;
    }

    public ScreenContentLambda(int i, Function0 nodeFactory, Function1 contentLambda22, int kind) {
        this.kind = 2;
        this.flags = i;
        this.modifier = nodeFactory;
        this.content = contentLambda22;
        this.changed = kind;
    }

    public ScreenContentLambda(Modifier modifier, int i, Function1 valueCallback, int i2) {
        this.kind = 0;
        this.content = valueCallback;
        this.modifier = modifier;
        this.flags = i;
        this.changed = i2;
    }

    public ScreenContentLambda(Modifier modifier, kotlin.jvm.functions.Function3 composableFunction3, int i, int i2) {
        this.kind = 3;
        this.modifier = modifier;
        this.content = composableFunction3;
        this.flags = i;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        Composer composer = (Composer) obj;

        switch (kind) {
            case 0:
                Function1 v = (Function1) this.content;
                Modifier mod = (Modifier) this.modifier;
                int intValue = (Integer) obj2;
                // Only kind 0 uses the incoming int. It passes that int and both stored ints to
                // updateCameraPreview and returns that call's result rather than Unit.
                return QRScannerScreenKt.updateCameraPreview(v, mod, this.flags, this.changed, composer, intValue);
            case 1:
                Function0 v1 = (Function0) this.content;
                Function0 v2 = (Function0) this.modifier;
                Composer comp = composer;
                ((Integer) obj2).intValue();
                // Bit 0 is set before updateChangedFlags, so a stored changed of 6 becomes 7
                // first.
                int kind2 = this.changed | 1;
                int kind3 = RecomposeScopeImplKt.updateChangedFlags(kind2);
                MtpImportOverlayKt.CancelImportDialog(this.flags, v1, v2, comp, kind3);
                return Unit.INSTANCE;
            case 2:
                Function0 v3 = (Function0) this.modifier;
                Function1 contentFn = (Function1) this.content;
                Composer comp2 = composer;
                ((Integer) obj2).intValue();
                int kind4 = this.changed | 1;
                int kind5 = RecomposeScopeImplKt.updateChangedFlags(kind4);
                AppTopBar.TopBar(this.flags, v3, contentFn, comp2, kind5);
                return Unit.INSTANCE;
            default:
                Modifier modifier = (Modifier) this.modifier;
                kotlin.jvm.functions.Function3 composable = (kotlin.jvm.functions.Function3) this.content;
                Composer comp3 = composer;
                ((Integer) obj2).getClass();

                // Here flags, not changed, gets bit 0 and goes through updateChangedFlags.
                int updated1 = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);

                // The default mask is passed through unchanged.
                SettingsPanelHostKt.ChoiceSettingsCard(modifier, composable, comp3, updated1, this.changed);

                return Unit.INSTANCE;
        }
    }
}

/*
 * Packs the arguments of one of several composable calls into a single Function2 object and, when
 * it is invoked with a Composer, re-runs that call. The kind field picks the call target, and the
 * shared first, second, flag and callback fields hold that call's arguments. Their types differ
 * per kind, so each branch of invoke casts them back. The specialised constructors fix kind at 1
 * to 4 and put arguments in the slots their branch reads. Only the general constructor can set
 * kind 0 or the option-picker kind, and its caller must supply arguments of the types that branch
 * casts to.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import booth.BoothControlsKt;
import app.ui.transfer.StarTransferSettingKt;
import app.ui.transfer.TemplatePickerComponents;
import app.ui.transfer.TransferDialogsKt;
import options.OptionGroup;
import picker.OptionPickerKt;
import app.transfer2.TemplateEntry;
import app.camera3.TemplateCatalogController;

import java.util.List;

public final class DispatchingComposable implements kotlin.jvm.functions.Function2 {
    /**
     * Selects the branch in invoke: 0 calls stickyTimeHeader, 1 withListens, 2
     * TransferSettingSwitch, 3 TemplateCard, 4 ItemListDialog, and any other value OptionPicker.
     */
    public final int kind;
    public final Object first;
    public final boolean flag;
    public final Object second;
    /**
     * Typed as the kotlin.Function marker so it can hold a Function0 or a Function1 depending on
     * kind. A mismatch between the stored function and kind surfaces only at the cast in invoke,
     * as a ClassCastException.
     */
    public final kotlin.Function callback;
    /**
     * Changed-flags word taken from the caller and replayed, after adjustment, on every invoke.
     */
    public final int changedFlags;

    /**
     * Kind 3: the arguments for TemplateCard, with the catalog controller stored in second.
     */
    public DispatchingComposable(TemplateEntry first, boolean flag, TemplateCatalogController second, kotlin.jvm.functions.Function0 callback, int changedFlags) {
        this.kind = 3;
        this.first = first;
        this.flag = flag;
        this.second = second;
        this.callback = callback;
        this.changedFlags = changedFlags;
    }

    /**
     * General form: the caller chooses kind and must place each argument in the slot the chosen
     * branch casts from. This is the only way to build kind 0 or the option-picker branch.
     */
    public DispatchingComposable(
            Object first,
            Object second,
            boolean flag,
            kotlin.Function callbackOrState,
            int changedFlags,
            int kind
    ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.callback = callbackOrState;
        this.changedFlags = changedFlags;
    }

    /**
     * Kind 1: h1 goes to callback, h2 to first and h3 to second, which is the order invoke later
     * passes them to withListens.
     */
    public DispatchingComposable(boolean flag, kotlin.jvm.functions.Function0 h1, kotlin.jvm.functions.Function0 h2, kotlin.jvm.functions.Function0 h3, int changedFlags) {
        this.kind = 1;
        this.flag = flag;
        this.callback = h1;
        this.first = h2;
        this.second = h3;
        this.changedFlags = changedFlags;
    }

    /**
     * Kind 2: the parameter named second lands in the second slot and is passed to
     * TransferSettingSwitch ahead of the first text.
     */
    public DispatchingComposable(String second, String first, boolean flag, kotlin.jvm.functions.Function1 callbackOrState, int changedFlags) {
        this.kind = 2;
        this.second = second;
        this.first = first;
        this.flag = flag;
        this.callback = callbackOrState;
        this.changedFlags = changedFlags;
    }

    /**
     * Kind 4: the list is held in first and the two actions in callback and second.
     */
    public DispatchingComposable(boolean flag, List list, kotlin.jvm.functions.Function0 h1, kotlin.jvm.functions.Function0 h2, int changedFlags) {
        this.kind = 4;
        this.flag = flag;
        this.first = list;
        this.callback = h1;
        this.second = h2;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        switch (kind) {
            case 0:
                {
                    BoxScope boxScope = (BoxScope) first;
                    String text = (String) second;
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) callback;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    PhotoGridScreenKt.stickyTimeHeader(boxScope, text, flag, action, composer, updatedFlags);
                    break;
                }
            case 1:
                {
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) callback;
                    kotlin.jvm.functions.Function0 firstAction = (kotlin.jvm.functions.Function0) first;
                    kotlin.jvm.functions.Function0 secondAction = (kotlin.jvm.functions.Function0) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    BoothControlsKt.withListens(flag, action, firstAction, secondAction, composer, updatedFlags);
                    break;
                }
            case 2:
                {
                    String secondText = (String) second;
                    String firstText = (String) first;
                    kotlin.jvm.functions.Function1 onChanged = (kotlin.jvm.functions.Function1) callback;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    StarTransferSettingKt.TransferSettingSwitch(secondText, firstText, flag, onChanged, composer, updatedFlags);
                    break;
                }
            case 3:
                {
                    TemplateEntry entry = (TemplateEntry) first;
                    TemplateCatalogController controller = (TemplateCatalogController) second;
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) callback;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    TemplatePickerComponents.TemplateCard(entry, flag, controller, action, composer, updatedFlags);
                    break;
                }
            case 4:
                {
                    List items = (List) first;
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) callback;
                    kotlin.jvm.functions.Function0 secondAction = (kotlin.jvm.functions.Function0) second;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    TransferDialogsKt.ItemListDialog(flag, items, action, secondAction, composer, updatedFlags);
                    break;
                }
            // Catches every kind other than 0 to 4, negatives included, and expects an OptionGroup
            // in first, a List in second and a Function1 in callback.
            default:
                {
                    OptionGroup group = (OptionGroup) first;
                    List items = (List) second;
                    kotlin.jvm.functions.Function1 onSelected = (kotlin.jvm.functions.Function1) callback;
                    Composer composer = (Composer) composerArg;
                    int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                    OptionPickerKt.OptionPicker(group, items, flag, onSelected, composer, updatedFlags);
                    break;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}

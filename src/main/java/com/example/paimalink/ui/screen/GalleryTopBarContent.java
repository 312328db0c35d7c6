/*
 * Bundles six composable bodies behind one Function2, chosen by caseIndex: the gallery list top
 * bar, the EXIF dialog surface, a count dialog's confirm button, a storage export button, a
 * delete-photo confirm button and the activity's root content. Each branch reads its two captured
 * objects from the untyped state and callback fields and casts them without checks. The creator
 * must therefore pair caseIndex with matching object types, or a ClassCastException is thrown
 * during composition. Every branch has the same shape: skip when nothing changed, emit trace
 * events only while tracing is active, and return Unit.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import android.os.Bundle;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.material3.TopAppBarDefaults;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.Dp;

import app.camera.DispatchLambda;
import app.camera.cache.GridPhotoItem;
import app.transfer3.MainActivityContent;
import app.ui.transfer.ComposableLambdaRegistry;
import app.ui.transfer.ContentLambda;
import app.ui.transfer.ExifInfoContentKt;
import components.DialogScaffold;
import ui.dialog.DeleteConfirmLabelKt;

import com.example.paimalink.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Composable 内容：相册列表顶栏、EXIF 对话框、对话框按钮与 MainActivity 主题内容
 */
public final class GalleryTopBarContent implements Function2 {
    /**
     * Values 0 to 4 pick the named bodies. Any other value falls through to the default branch,
     * which expects a MainActivity and a Bundle.
     */
    public final int caseIndex;
    /**
     * First captured object, whose type depends on caseIndex: State, Map, Integer, Function1,
     * GridPhotoItem or MainActivity, in branch order.
     */
    public final Object state;
    /**
     * Second captured object, whose type depends on caseIndex: Function0 for cases 0 and 1,
     * Function1 for cases 2 and 4, MutableState for case 3, and Bundle for the default branch.
     */
    public final Object callback;

    public GalleryTopBarContent(int caseIndex, Object state, Object callback) {
        this.caseIndex = caseIndex;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int changed = ((Number) p2).intValue();
        switch (this.caseIndex) {
            case 0: {
                State state = (State) this.state;
                Function0 callback = (Function0) this.callback;
                // The low two bits of changed equal 2 only when the caller reported no change.
                // Together with getSkipping, this lets the composer reuse the previous bar instead
                // of rebuilding it.
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(639795906, changed, -1, "com.example.paimalink.ui.screen.PhoneGalleryListScreen.<anonymous> (PhoneGalleryListScreen.kt:127)");
                    }
                    // The title slot is built from the captured State and the actions slot from
                    // the callback. Both are wrapped with rememberComposableLambda, so TopAppBar
                    // receives stable slot objects across recompositions.
                    ComposableLambda titleSlot = ComposableLambdaKt.rememberComposableLambda(-1299286906, true, new ComposeContentLambda(state, 1), composer, 54);
                    ComposableLambda actionsSlot = ComposableLambdaKt.rememberComposableLambda(-2831992, true, new ButtonContentLambda(1, callback), composer, 54);
                    MaterialTheme theme = MaterialTheme.INSTANCE;
                    int stable = MaterialTheme.$stable;
                    // The bar's first colour is the theme primary and three content colours are
                    // onPrimary. Each is read from the colour scheme during this composition, so a
                    // scheme change recolours the bar.
                    ComposeCalls.TopAppBar_GHTll3U(titleSlot, null, actionsSlot, null, 0.0f, null, ComposeCalls.topAppBarColors_zjMxDiM(TopAppBarDefaults.INSTANCE, ComposeCalls.getPrimary_0d7_KjU(theme.getColorScheme(composer, stable)), 0L, ComposeCalls.getOnPrimary_0d7_KjU(theme.getColorScheme(composer, stable)), ComposeCalls.getOnPrimary_0d7_KjU(theme.getColorScheme(composer, stable)), ComposeCalls.getOnPrimary_0d7_KjU(theme.getColorScheme(composer, stable)), composer, TopAppBarDefaults.$stable << 15, 2), null, composer, 390, 186);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Map exifData = (Map) this.state;
                Function0 callback = (Function0) this.callback;
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1792210041, changed, -1, "com.example.paimalink.ui.components.ExifInfoDialog.<anonymous> (ExifInfoDialog.kt:35)");
                    }
                    // Wraps the EXIF content in a Surface with 20 dp rounded corners, the theme
                    // surface colour and a 6 dp value. The content lambda is built from exifData
                    // and the callback, then remembered so it keeps its identity across
                    // recompositions.
                    ComposeCalls.Surface_T9BRK9s(null, ComposeCalls.RoundedCornerShape_0680j_4(ComposeCalls.constructor_impl(20)), ComposeCalls.getSurface_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), 0L, ComposeCalls.constructor_impl(6), 0.0f, null, ComposableLambdaKt.rememberComposableLambda(647540884, true, ExifInfoContentKt.ExifInfoContent(exifData, callback), composer, 54), composer, 12607488, 105);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Integer missingCount = (Integer) this.state;
                Function1 onClose = (Function1) this.callback;
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1785164845, changed, -1, "com.example.paimalink.ui.components.SecureCopyCountDialog.<anonymous> (SecureCopyCountDialog.kt:31)");
                    }
                    // The confirm button is enabled only while a count is present. A null
                    // missingCount disables it, so the dispatch lambda cannot be triggered with no
                    // count.
                    boolean showConfirm = missingCount != null;
                    // The replace group pins the remembered click handler to a fixed slot, so
                    // rememberedValue and updateRememberedValue read and write the same entry.
                    composer.startReplaceGroup(1979935852);
                    // Both captures act as keys: if either changes, a new DispatchLambda is built,
                    // so a click never runs with a stale count or close callback. Using | rather
                    // than || makes both changed calls run, and each call records its key.
                    boolean dirty = composer.changed(missingCount) | composer.changed(onClose);
                    Object existing = composer.rememberedValue();
                    // Composer.Companion.getEmpty() marks the first composition of this slot, when
                    // nothing has been stored yet.
                    if (dirty || existing == Composer.Companion.getEmpty()) {
                        existing = new DispatchLambda(3, missingCount, onClose);
                        composer.updateRememberedValue(existing);
                    }
                    Function0 onConfirm = (Function0) existing;
                    composer.endReplaceGroup();
                    ButtonKt.TextButton(onConfirm, null, showConfirm, null, null, null, null, null, null, (Function3) ComposableLambdaRegistry.firstLambda, composer, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                Function1 onConfirm = (Function1) this.state;
                MutableState exportedIds = (MutableState) this.callback;
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1728475181, changed, -1, "com.example.paimalink.ui.components.StorageSelectDialog.<anonymous> (TransferDialogs.kt:805)");
                    }
                    composer.startReplaceGroup(1732433811);
                    // Only onConfirm is a key. exportedIds is passed as the MutableState holder
                    // rather than its current set, so a changed selection does not by itself
                    // rebuild the handler.
                    boolean dirty = composer.changed(onConfirm);
                    Object existing = composer.rememberedValue();
                    if (dirty || existing == Composer.Companion.getEmpty()) {
                        existing = new DispatchLambda(5, onConfirm, exportedIds);
                        composer.updateRememberedValue(existing);
                    }
                    Function0 handleStorage = (Function0) existing;
                    composer.endReplaceGroup();
                    // The button is enabled only when the exported-id set is non-empty. Reading
                    // exportedIds.getValue() here subscribes this group, so adding or clearing ids
                    // recomposes the button. The label is a remembered ContentLambda over the same
                    // holder.
                    ButtonKt.Button(handleStorage, null, !((Collection) ((Set) exportedIds.getValue())).isEmpty(), null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(2121754083, true, new ContentLambda(exportedIds, 3), composer, 54), composer, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 4: {
                Function1 onConfirm = (Function1) this.callback;
                GridPhotoItem photo = (GridPhotoItem) this.state;
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-620055439, changed, -1, "com.example.paimalink.ui.dialog.DeletePhotoConfirmDialog.<anonymous> (DeletePhotoConfirmDialog.kt:59)");
                    }
                    // A fixed ARGB colour replaces the default button container. It is the only
                    // colour overridden; the other three colour arguments are passed 0L.
                    long containerColor = ColorKt.Color(4294929259L);
                    ButtonColors btnColors = ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, containerColor, 0L, 0L, 0L, composer, ButtonDefaults.$stable << 12 | 6, 14);
                    // The button is enabled only when a photo is supplied, so with a null photo
                    // the delete action cannot fire.
                    boolean confirmEnabled = photo != null;
                    composer.startReplaceGroup(-1408466048);
                    // Keyed on both photo and onConfirm, so the remembered handler always targets
                    // the photo currently passed to this dialog.
                    boolean dirty = composer.changed(photo) | composer.changed(onConfirm);
                    Object existing = composer.rememberedValue();
                    if (dirty || existing == Composer.Companion.getEmpty()) {
                        existing = new DispatchLambda(10, photo, onConfirm);
                        composer.updateRememberedValue(existing);
                    }
                    Function0 onConfirm2 = (Function0) existing;
                    composer.endReplaceGroup();
                    // Adapts DeleteConfirmLabel to the RowScope content slot that Button expects.
                    // Unlike the click handler, this label lambda is created anew on every run of
                    // the branch.
                    Function3<RowScope, Composer, Integer, Unit> label = (scope, c, ch) -> { DeleteConfirmLabelKt.DeleteConfirmLabel(scope, c, ch); return Unit.INSTANCE; };
                    ButtonKt.Button(onConfirm2, null, confirmEnabled, null, btnColors, null, null, null, null, label, composer, 805306368, 490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = (MainActivity) this.state;
                Bundle savedInstanceState = (Bundle) this.callback;
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1480190147, changed, -1, "com.example.paimalink.MainActivity.onCreate.<anonymous> (MainActivity.kt:110)");
                    }
                    // MainActivityContent's composable invoke is its (Composer, int) form: the lambda calls it.
                    MainActivityContent content = new MainActivityContent(activity, savedInstanceState);
                    // rememberComposableLambda gives DialogScaffold.show a stable composable slot.
                    // The MainActivityContent it calls is built from the activity and saved state
                    // on each run of this branch.
                    DialogScaffold.show(false, (Function2) ComposableLambdaKt.rememberComposableLambda(704961457, true, (Function2<Composer, Integer, Unit>) (c, ch) -> { content.invoke(c, ch); return Unit.INSTANCE; }, composer, 54), composer, 384);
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

/*
 * Provides shared Compose content lambdas, one static instance for each id from 0 to 6, all with
 * the same invoke that switches on $id$. Id 0 builds a MainScreen whose seven callbacks are
 * remembered across compositions. Ids 1, 2, 3, 5 and the default branch each draw one fixed Text,
 * and id 4 draws nothing. Every branch first checks whether it may skip, and wraps its body in a
 * trace start and end only while tracing is active. Because the instances are singletons and hold
 * no per-call state, passing the same one on each recomposition lets Compose treat the lambda as
 * unchanged.
 */
package app.transfer3;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.compose.GroupHelpers;
import app.imageloader.DependencyProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Composable lambda singletons, selected by id. */
public final class ComposableSingletons implements Function2 {
    /**
     * These static fields are created once per class load and reused, so callers always pass the
     * same instance for a given id.
     */
    public static final ComposableSingletons LAMBDA_0 = new ComposableSingletons(0);
    public static final ComposableSingletons LAMBDA_1 = new ComposableSingletons(1);
    public static final ComposableSingletons LAMBDA_2 = new ComposableSingletons(2);
    public static final ComposableSingletons LAMBDA_3 = new ComposableSingletons(3);
    public static final ComposableSingletons LAMBDA_4 = new ComposableSingletons(4);
    public static final ComposableSingletons LAMBDA_5 = new ComposableSingletons(5);
    public static final ComposableSingletons LAMBDA_6 = new ComposableSingletons(6);
    /**
     * The id selects which branch of invoke runs. Any value outside 0 to 5, including 6, falls
     * into the default branch.
     */
    public final int $id$;

    public ComposableSingletons(int $id$) {
        this.$id$ = $id$;
    }

    @Override
    public final Object invoke(Object receiver$0, Object p1) {
        Composer $composer;
        int $changed;
        switch ($id$) {
            case 0: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                // The body is skipped only when the low two flag bits are exactly 2 and the
                // composer reports that it is skipping, in which case the earlier output is kept.
                // For example, $changed 6 gives 6 & 3 = 2 and may skip, while 7 gives 3 and always
                // runs.
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    // Trace start and end are each guarded by the same check, so they stay paired
                    // whether tracing is on or off.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(2075159644, $changed, -1, "com.example.paimalink.ComposableSingletons$MainActivityKt.lambda-11.<anonymous> (MainActivity.kt:1099)");
                    }
                    // The seven remembered reads below must run in the same order on every
                    // composition inside this group. Adding, removing or reordering one shifts
                    // which stored slot each read returns.
                    $composer.startReplaceGroup(-874865952);
                    kotlin.jvm.functions.Function0 primaryAction;
                    // On the first composition the slot holds Composer.Companion.getEmpty(), so a
                    // new DependencyProvider(5) is stored. Later compositions get that same stored
                    // object back, so the callback keeps its identity.
                    Object $mb$7$primaryAction$iv = $composer.rememberedValue();
                    if ($mb$7$primaryAction$iv == Composer.Companion.getEmpty()) {
                        $mb$7$primaryAction$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$7$primaryAction$iv);
                    }
                    primaryAction = (kotlin.jvm.functions.Function0) $mb$7$primaryAction$iv;
                    kotlin.jvm.functions.Function0 secondaryAction;
                    // From this slot on, the remembered value is read through GroupHelpers with
                    // its own key, while the same empty-then-store rule still applies.
                    Object $mb$141$secondaryAction$iv = GroupHelpers.rememberedValueInGroup($composer, -874864800);
                    if ($mb$141$secondaryAction$iv == Composer.Companion.getEmpty()) {
                        $mb$141$secondaryAction$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$141$secondaryAction$iv);
                    }
                    secondaryAction = (kotlin.jvm.functions.Function0) $mb$141$secondaryAction$iv;
                    kotlin.jvm.functions.Function0 tertiaryAction;
                    Object $mb$177$tertiaryAction$iv = GroupHelpers.rememberedValueInGroup($composer, -874863680);
                    if ($mb$177$tertiaryAction$iv == Composer.Companion.getEmpty()) {
                        $mb$177$tertiaryAction$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$177$tertiaryAction$iv);
                    }
                    tertiaryAction = (kotlin.jvm.functions.Function0) $mb$177$tertiaryAction$iv;
                    kotlin.jvm.functions.Function0 leading;
                    Object $mb$40$leading$iv = GroupHelpers.rememberedValueInGroup($composer, -874862752);
                    if ($mb$40$leading$iv == Composer.Companion.getEmpty()) {
                        $mb$40$leading$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$40$leading$iv);
                    }
                    leading = (kotlin.jvm.functions.Function0) $mb$40$leading$iv;
                    kotlin.jvm.functions.Function0 trailing;
                    Object $mb$109$trailing$iv = GroupHelpers.rememberedValueInGroup($composer, -874861984);
                    if ($mb$109$trailing$iv == Composer.Companion.getEmpty()) {
                        $mb$109$trailing$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$109$trailing$iv);
                    }
                    trailing = (kotlin.jvm.functions.Function0) $mb$109$trailing$iv;
                    kotlin.jvm.functions.Function0 footer;
                    Object $mb$199$footer$iv = GroupHelpers.rememberedValueInGroup($composer, -874860960);
                    if ($mb$199$footer$iv == Composer.Companion.getEmpty()) {
                        $mb$199$footer$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$199$footer$iv);
                    }
                    footer = (kotlin.jvm.functions.Function0) $mb$199$footer$iv;
                    kotlin.jvm.functions.Function0 overlay;
                    Object $mb$214$overlay$iv = GroupHelpers.rememberedValueInGroup($composer, -874860128);
                    if ($mb$214$overlay$iv == Composer.Companion.getEmpty()) {
                        $mb$214$overlay$iv = new DependencyProvider(5);
                        $composer.updateRememberedValue($mb$214$overlay$iv);
                    }
                    overlay = (kotlin.jvm.functions.Function0) $mb$214$overlay$iv;
                    // This closes the group opened by startReplaceGroup, so there must be exactly
                    // one end for that start on every path through this branch.
                    $composer.endReplaceGroup();
                    // Title, status message and modifier are passed as null and both boolean flags
                    // as false. The three trailing ints are the fixed flag words that MainScreen
                    // takes after the composer.
                    MainScreenKt.MainScreen(null, false, null,
                            primaryAction, secondaryAction, tertiaryAction,
                            null,
                            leading, trailing,
                            footer, overlay, false,
                            $composer, 918776886, 6, 2116);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                // The same skip rule as id 0 applies: low bits equal to 2 plus a skipping composer
                // keeps the earlier output.
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(597583377, $changed, -1, "com.example.paimalink.ComposableSingletons$MainActivityKt.lambda-3.<anonymous> (MainActivity.kt:357)");
                    }
                    // The label text means "Upload log". Only the text is given, and every other
                    // Text parameter is passed as null or zero together with a fixed default mask.
                    ComposeCalls.Text__4IGK_g("上传日志", null, 0L, 0L,
                            null, null, null, 0L,
                            null, null, 0L, 0,
                            false, 0, 0, null, null, $composer, 6, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1280275104, $changed, -1, "com.example.paimalink.ComposableSingletons$MainActivityKt.lambda-4.<anonymous> (MainActivity.kt:369)");
                    }
                    // The label text means "User name". It uses the same default argument pattern
                    // as the other Text branches.
                    ComposeCalls.Text__4IGK_g("用户名", null, 0L, 0L,
                            null, null, null, 0L,
                            null, null, 0L, 0,
                            false, 0, 0, null, null, $composer, 6, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1576639327, $changed, -1, "com.example.paimalink.ComposableSingletons$MainActivityKt.lambda-5.<anonymous> (MainActivity.kt:370)");
                    }
                    // The label text means "Please enter your name".
                    ComposeCalls.Text__4IGK_g("请输入您的名字", null, 0L, 0L,
                            null, null, null, 0L,
                            null, null, 0L, 0,
                            false, 0, 0, null, null, $composer, 6, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 4: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        // This branch emits no UI at all and only opens and closes a trace
                        // section, so it works as empty content.
                        ComposerKt.traceEventStart(-1155109583, $changed, -1, "com.example.paimalink.ComposableSingletons$TransferActivityKt.lambda-1.<anonymous> (TransferActivity.kt:361)");
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 5: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1768322477, $changed, -1, "com.example.paimalink.ComposableSingletons$TransferActivityKt.lambda-2.<anonymous> (TransferActivity.kt:362)");
                    }
                    // The label text means "Restoring camera save location".
                    ComposeCalls.Text__4IGK_g("正在恢复相机保存位置", null, 0L, 0L,
                            null, null, null, 0L,
                            null, null, 0L, 0,
                            false, 0, 0, null, null, $composer, 6, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            // This branch handles id 6 and any id that no case above matches.
            default: {
                $composer = (Composer) receiver$0;
                $changed = ((Number) p1).intValue();
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1425438668, $changed, -1, "com.example.paimalink.ComposableSingletons$TransferActivityKt.lambda-3.<anonymous> (TransferActivity.kt:363)");
                    }
                    // The label text means "Please keep the USB connection; transfer will exit
                    // after the camera body settings are confirmed."
                    ComposeCalls.Text__4IGK_g("请保持 USB 连接，确认机身设置后将退出传输。", null, 0L, 0L,
                            null, null, null, 0L,
                            null, null, 0L, 0,
                            false, 0, 0, null, null, $composer, 6, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}

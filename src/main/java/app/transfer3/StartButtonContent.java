/*
 * Composable content that draws a TextButton whose click handler is an ImportActionHandler kept in
 * the composition. The button is enabled only while loading is false, the query is non-blank, a
 * selection is set and the items list is non-empty; reading these states here makes the button
 * recompose when they change.
 */
package app.transfer3;

import android.content.Context;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.example.paimalink.MainActivity;
import com.example.paimalink.ui.screen.ImportActionHandler;

import java.util.List;

public final class StartButtonContent implements kotlin.jvm.functions.Function2 {
    public final MainActivity activity;

    public final Context context;

    public final MutableState loading;

    public final MutableState query;

    public final MutableState selection;

    public final MutableState results;

    public final MutableState history;

    public final MutableState items;

    public StartButtonContent(MainActivity $activity, Context $context, MutableState $loading, MutableState $query, MutableState $selection, MutableState $results, MutableState $history, MutableState $items) {
        this.activity = $activity;
        this.context = $context;
        this.loading = $loading;
        this.query = $query;
        this.selection = $selection;
        this.results = $results;
        this.history = $history;
        this.items = $items;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        int changed = ((Number)p1).intValue();
        // Skips the body only when the low two changed bits equal 2 and the Composer allows
        // skipping; otherwise the body runs.
        if ((changed & 3) != 2 || !((Composer)p0).getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-167763563, changed, -1, "com.example.paimalink.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:447)");
            }
            ((Composer)p0).startReplaceGroup(-1408024429);
            // The handler is rebuilt only when activity or context is a different instance; the
            // state holders are passed to it as objects, not as their current values.
            final boolean invalid = ((Composer)p0).changedInstance(this.activity) | ((Composer)p0).changedInstance(this.context);
            Object value = ((Composer)p0).rememberedValue();
            // Empty marks the first composition, when nothing is remembered yet.
            if (invalid || value == Composer.Companion.getEmpty()) {
                value = new ImportActionHandler(this.activity, this.loading, this.query, this.selection, this.results, this.context, this.history);
                ((Composer)p0).updateRememberedValue(value);
            }
            ((Composer)p0).endReplaceGroup();
            // Example: loading false, a query of only spaces and a selection set still disable the
            // button, because isBlank is true for whitespace.
            ButtonKt.TextButton((kotlin.jvm.functions.Function0)value, null, !((Boolean)this.loading.getValue()).booleanValue() && !kotlin.text.StringsKt.isBlank((String)this.query.getValue()) && (String)this.selection.getValue() != null && !((List)this.items.getValue()).isEmpty(), null, null, null, null, null, null, Flow.INSTANCE, (Composer)p0, 805306368, 506);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        else {
            ((Composer)p0).skipToGroupEnd();
        }
        return kotlin.Unit.INSTANCE;
    }
}

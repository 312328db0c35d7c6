/*
 * Search submit callback: it takes two ints, which it unboxes and ignores, and a String, then
 * starts a SearchSubmitCoroutine in the captured scope with that text and the busy, error,
 * last-query and result states, returning Unit at once.
 */
package app.transfer3;

import androidx.compose.runtime.MutableState;

import app.model.gallery.ProgressState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class SearchSubmitAction implements Function3 {

    public final CoroutineScope scope;

    public final ProgressState repository;

    public final MutableState busy;

    public final MutableState errorText;

    public final MutableState lastQuery;

    public final MutableState resultList;

    public SearchSubmitAction(CoroutineScope $scope, ProgressState $repository, MutableState $busy, MutableState $errorText, MutableState $lastQuery, MutableState resultList) {
        this.scope = $scope;
        this.repository = $repository;
        this.busy = $busy;
        this.errorText = $errorText;
        this.lastQuery = $lastQuery;
        this.resultList = resultList;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        ((Number)p0).intValue();
        ((Number)p1).intValue();
        // A null text passes this cast; a third argument that is not a String throws
        // ClassCastException.
        final String text = (String) p2;
        // Each call launches its own coroutine, scheduled at once on the scope's context;
        // overlapping submissions write to the same four states.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SearchSubmitCoroutine(this.repository, text, this.busy, this.errorText, this.lastQuery, this.resultList, null));
        return Unit.INSTANCE;
    }
}

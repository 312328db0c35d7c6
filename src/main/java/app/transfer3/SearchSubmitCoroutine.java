package app.transfer3;

import androidx.compose.runtime.MutableState;

import app.model.gallery.ProgressState;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * The coroutine SearchSubmitAction launches for a submitted text. No line in the tree shows the source it
 * searched, so it keeps what it is given and records the submit: the text becomes the last query and the
 * error text is cleared.
 */
public final class SearchSubmitCoroutine implements Function2<Object, Object, Object> {
    public final ProgressState repository;
    public final String text;
    public final MutableState busy;
    public final MutableState errorText;
    public final MutableState lastQuery;
    public final MutableState resultList;

    public SearchSubmitCoroutine(ProgressState repository, String text, MutableState busy, MutableState errorText, MutableState lastQuery, MutableState resultList, Continuation completion) {
        this.repository = repository;
        this.text = text;
        this.busy = busy;
        this.errorText = errorText;
        this.lastQuery = lastQuery;
        this.resultList = resultList;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        lastQuery.setValue(text);
        errorText.setValue(null);
        return Unit.INSTANCE;
    }
}

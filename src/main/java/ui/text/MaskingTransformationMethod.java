/*
 * In the view's edit mode the text comes back untouched. Otherwise it passes through the optional
 * delegate and then EmojiCompat. Focus events go only to the delegate.
 */
package ui.text;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps another transformation method: applies it first, then passes the result through
 * {@link EmojiCompat} when that is in state 1.
 */
public final class MaskingTransformationMethod implements TransformationMethod {

    /**
     * May be null; both methods then skip it, and getTransformation still applies the EmojiCompat
     * step.
     */
    public final TransformationMethod delegate;

    public MaskingTransformationMethod(TransformationMethod delegate) {
        this.delegate = delegate;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // In edit mode neither the delegate nor EmojiCompat.get() is called.
        if (view.isInEditMode()) {
            return source;
        }

        if (delegate != null) {
            source = delegate.getTransformation(source, view);
        }
        // A null result from the delegate is returned as null. Any load state other than 1 leaves
        // the text as the delegate returned it, and otherwise the whole range from 0 to length is
        // processed.
        if (source != null && EmojiCompat.get().getLoadState() == 1) {
            source = EmojiCompat.get().process(source, 0, source.length(), 0);
        }
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        if (delegate != null) {
            delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}

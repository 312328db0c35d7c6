/*
 * One Predicate class whose test is chosen by kind. It either compares an IOCase name with a
 * target string, or casts target to a function type, calls it with the tested object and unboxes
 * the Boolean it returns.
 */
package filter;

import app.camera.LambdaDispatcher;

import java.util.function.Predicate;

import org.apache.commons.io.IOCase;

import app.camera3.UploadIdFilter;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object target;

    public FilterPredicate(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Kind selects how target is read: 0, 1 and 2 are fixed, and every other value falls
        // through to a plain one-argument function.
        int i = this.kind;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                // Matches only when the IOCase's name equals target exactly. A target that is not
                // a String throws ClassCastException.
                return ((IOCase) obj).getName().equals((String) obj2);
            case 1:
                // The tested object must be an UploadTask, or the cast throws. A null Boolean
                // result throws when it is unboxed.
                return ((Boolean) ((UploadIdFilter) obj2).invoke((app.camera3.UploadTask) obj)).booleanValue();
            case 2:
                return ((Boolean) ((LambdaDispatcher) obj2).invoke(obj)).booleanValue();
            default:
                return ((Boolean) ((kotlin.jvm.functions.Function1) obj2).invoke(obj)).booleanValue();
        }
    }
}

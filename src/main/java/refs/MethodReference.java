package refs;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound reference to an activity's no-argument method (Kotlin's {@code activity::finish}), as the
 * compiler builds it: arity, receiver, owner, name, signature and flags; kind numbers the reference.
 */
public final class MethodReference extends FunctionReferenceImpl implements Function0 {
    public MethodReference(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public Object invoke() {
        ((Activity) getBoundReceiver()).finish();
        return Unit.INSTANCE;
    }
}

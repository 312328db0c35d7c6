/*
 * Suspend lambda taking a byte array that stores it as the owner's latest live-view frame, but
 * only when the owner's live-view generation still equals the id captured at construction and the
 * live-view session is open.
 */
package app.camera.session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class PersistBytesAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long expectedId;
    public final NikonCameraManager owner;

    public PersistBytesAction(final NikonCameraManager owner, final long expectedId, final Continuation completion) {
        // Arity 2: the bytes and the completion continuation.
        super(2, completion);
        this.owner = owner;
        this.expectedId = expectedId;
    }

    @Override
    public final Continuation create(final Object bytes, final Continuation completion) {
        PersistBytesAction lambda = new PersistBytesAction(owner, expectedId, completion);
        lambda.bytes = bytes;
        return lambda;
    }

    @Override
    public final Object invoke(final Object bytes, final Object completion) {
        // Each call makes a fresh instance, casting the argument to byte[], runs its body once
        // with Unit and returns Unit.
        PersistBytesAction lambda = (PersistBytesAction) this.create((byte[]) bytes, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed result is rethrown here before any frame is stored.
        ResultKt.throwOnFailure(result);

        byte[] data = (byte[]) bytes;
        // Only keep the preview if it belongs to the current session
        if (owner.getLiveViewGeneration() == expectedId) {
            app.camera.nikon.LiveViewSession state = owner.getLiveViewSession();
            if (state.getLiveViewOpen()) {
                owner.setLatestLiveViewFrame(data);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Set by create on the new instance and read as the frame bytes in invokeSuspend.
     */
    public Object bytes;
}

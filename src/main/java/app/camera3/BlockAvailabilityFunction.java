/*
 * Decides whether cloud uploads can run now from three inputs: network state, upload preferences
 * and connection state. invoke builds a fresh instance for each call, stores the three values in
 * its fields and runs invokeSuspend at once, which returns a Boolean without ever suspending. On
 * the way it seeds the verifier's checking state with the online flag.
 */
package app.camera3;

public final class BlockAvailabilityFunction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function4<Object, Object, Object, Object, Object> {
    public app.photo.util.CloudNetState L$0;
    public CloudUploadPrefs L$1;
    public ConnectionState L$2;
    public final CloudAlbumVerifier this$0;

    public BlockAvailabilityFunction(CloudAlbumVerifier cloudAlbumVerifier, kotlin.coroutines.Continuation continuation) {
        super(4, continuation);
        this.this$0 = cloudAlbumVerifier;
    }

    @Override
    public final Object invoke(Object netStateArg, Object prefsArg, Object connectionStateArg, Object continuationArg) {
        app.photo.util.CloudNetState netState = (app.photo.util.CloudNetState) netStateArg;
        CloudUploadPrefs prefs = (CloudUploadPrefs) prefsArg;
        ConnectionState connectionState = (ConnectionState) connectionStateArg;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) continuationArg;
        BlockAvailabilityFunction function = new BlockAvailabilityFunction(this.this$0, continuation);
        function.L$0 = netState;
        function.L$1 = prefs;
        function.L$2 = connectionState;
        return function.invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Boolean available;
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        app.photo.util.CloudNetState netState = this.L$0;
        CloudUploadPrefs prefs = this.L$1;
        ConnectionState connectionState = this.L$2;
        Boolean online = netState.online;
        // This writes only while the checking state still holds null, so the first online value
        // seen is kept and later calls leave it unchanged.
        this.this$0.getCheckingState().compareAndSet(null, online);
        // uploads are possible only when online and, if Wi-Fi only is set, on an unmetered network
        if (connectionState == ConnectionState.AVAILABLE.INSTANCE) {
            // Example: connection AVAILABLE, online true, Wi-Fi only set, unmetered false gives
            // false. The same inputs with unmetered true give true.
            if (netState.online && (!prefs.getWifiOnly() || netState.unmetered)) {
                available = true;
                return available;
            }
        }
        available = false;
        return available;
    }
}

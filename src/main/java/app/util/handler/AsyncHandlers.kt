package app.util.handler

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object AsyncHandlers {
    const val UNSET = 0
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Dispatcher on an asynchronous main-looper handler; null when it cannot be created
        runCatching { createAsyncHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()
    }

    /** Creates an asynchronous [Handler] through the reflective Handler.createAsync factory. */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        // The factory is looked up by reflection, so a missing method or a failed call throws;
        // init swallows that through runCatching.
        val instance = Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper)
        return instance as Handler
    }
}

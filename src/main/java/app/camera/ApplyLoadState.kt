package app.camera

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger

/** Publishes a finished load of [path] (with its print parameters) as the next screen state. */
fun applyLoadState(context: Context, path: Any?, printParams: Any?, loadState: Any?, nextState: MutableState<Any?>) {
    FileLogger.d("LoadState", "${context.packageName}: $path -> $loadState (print=$printParams)")
    nextState.value = loadState
}

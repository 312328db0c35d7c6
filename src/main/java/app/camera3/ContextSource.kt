package app.camera3

import android.content.Context

/** An application context with the index of the store it feeds (1 = the secondary store). */
class ContextSource(val context: Context, val index: Int)

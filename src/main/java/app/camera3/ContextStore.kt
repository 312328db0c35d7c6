package app.camera3

import android.content.Context

/**
 * The app-wide store that MediaUploadHelper.getContextStore hands out; the secondary one
 * (getSecondaryContextStore) is built over a ContextSource.
 */
class ContextStore(val source: Any) {
    constructor(context: Context) : this(source = context)

    companion object {
        @Volatile
        var instance: ContextStore? = null

        @Volatile
        var secondaryInstance: ContextStore? = null
    }
}

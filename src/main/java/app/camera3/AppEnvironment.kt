package app.camera3

import android.content.Context

/** The app context a cloud device is bound in (SuspendLambdaTask kind 1). */
interface AppEnvironment {
    val context: Context
}

package core

/**
 * State of the start-up clean-up (MyApplication.startupCleanupState): null before any, Running while
 * it runs, StartupCleanupFinished with its result, then Acknowledged once the result was shown.
 */
abstract class LoadBlock {
    object Running : LoadBlock()
    object Acknowledged : LoadBlock()
}

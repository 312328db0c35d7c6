package core

// The finished clean-up's result stands in app.transfer3 (its toString prints "Completed(...)").
typealias StartupCleanupFinished = app.transfer3.TransferCompletedState

package app.camera3

/** The outcome of processing one photo; [Failed] carries the reason. */
sealed interface ProcessingResult

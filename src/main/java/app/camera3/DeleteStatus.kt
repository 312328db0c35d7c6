package app.camera3

/** How a photo deletion ended: Done (DoneResult2) or Failed (FailedResult). */
internal sealed interface DeleteStatus

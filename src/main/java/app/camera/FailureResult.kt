/*
 * Load outcome holding a top-bar error, printed as Failure(error=...).
 */
package app.camera

/**
 * 失败结果
 */
data class FailureResult(val error: GalleryTopBarContent) : LoadOutcome() {
    override fun toString(): String = "Failure(error=$error)"
}

/*
 * Wraps an unexpected exception; its message embeds the cause's message.
 */
package app.camera

data class UnexpectedException(val cause: Exception) : GalleryTopBarContent("未预期异常: ${cause.message}") {
    override fun toString(): String = "Unexpected(cause=$cause)"
}

package app.imageloader

/**
 * Which image of a camera photo a [PhotoRef] loads: the grid thumbnail or the full-size original.
 */
enum class TaskConfig { Thumbnail, Full }

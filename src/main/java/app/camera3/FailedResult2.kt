package app.camera3

/** 处理失败 */
data class Failed(val message: String) : ProcessingResult

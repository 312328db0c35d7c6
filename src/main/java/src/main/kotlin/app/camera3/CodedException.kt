package app.camera3

/** 携带错误码的异常。 */
class CodedException(val code: Int, message: String) : Exception(message)

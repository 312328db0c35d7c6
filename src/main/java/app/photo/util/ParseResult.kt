package app.photo.util

/**
 * 接口调用结果：DataSuccess（成功）、ParseError（错误信息和状态码）或 ExceptionFailure（异常）。
 */
abstract class ParseResult<out T>

package app.photo.util

/**
 * 日志上传的结果：MessageSuccess（服务器的回复）、ErrorResult（失败信息和状态码）或 ExceptionResult（异常）。
 */
abstract class LogUploadResult

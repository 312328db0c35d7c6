/*
 * Exception for PTP errors; both constructors pass only the message on.
 */
package app.camera.sony

class PtpException : Exception {
    constructor(message: String) : super(message)

    // 整型参数不参与异常信息
    constructor(message: String?, code: Int) : super(message)
}

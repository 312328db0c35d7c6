package app.camera

/**
 * 成功结果
 */
class SuccessResult(val data: ByteArray) : LoadOutcome() {
}

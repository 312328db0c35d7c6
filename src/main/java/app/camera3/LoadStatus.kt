package app.camera3

/**
 * 相册读取的结果：成功、部分读取（有存储或页面读失败）、相机无存储/无照片、失败。
 */
enum class LoadStatus {
    SUCCESS,
    PARTIAL,
    EMPTY,
    FAILED,
}

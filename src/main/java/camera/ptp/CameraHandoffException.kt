package camera.ptp

/**
 * 相机初始化或交接失败时抛出的异常。
 */
open class CameraHandoffException : IllegalStateException {

    /** Sony 旧版 MTP 交接在 [stage] 阶段失败。 */
    constructor(stage: String, e: Throwable?) : super("Sony legacy MTP handoff failed at $stage", e)

    /** 引导失败：[vendor] 为 3 时是 Nikon，否则是 Canon。 */
    constructor(stage: String, responseCode: Int, vendor: Int = 0) : super(
        if (vendor == 3) {
            "Nikon bootstrap failed at $stage: response=0x${"%04X".format(responseCode)}"
        } else {
            "Canon bootstrap failed at $stage: response=0x${"%04X".format(responseCode)}"
        }
    )

    // variant 与 marker 不影响消息内容
    constructor(message: String, variant: Int, marker: Byte) : super(message)

    /**
     * The stage comes after the "Sony library" prefix.
     */
    constructor(stage: String, message: String) : super("Sony library $stage: $message")

    /**
     * The message is used as given, without a prefix.
     */
    constructor(message: String) : super(message)
}

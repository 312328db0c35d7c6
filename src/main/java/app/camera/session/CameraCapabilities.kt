/*
 * Tracks which operations a camera supports and a two-flag focus-lock state, and cuts JPEG frames
 * out of raw responses. isLiveViewReady sends a 0x9412 request with 0x0D000010 and sets
 * focusAchieved and focusLockPending from the reply. extractJpegFrame returns null until
 * focusAchieved is true. sendAfLock sends 0x9412 with 0x0D000011 and on success clears both flags.
 * The companion holds label tables keyed by numeric values and a list of FieldSpec descriptors.
 */
package app.camera.session

import camera.ptp.CameraProperty
import java.util.LinkedHashSet

class CameraCapabilities(
    operations: LinkedHashSet<Int>,
    val transport: CommandSender,
) {
    /**
     * Holds the constructor's set itself behind a read-only Set type; the methods below check it
     * before sending anything.
     */
    val operations: Set<Int> = operations
    /**
     * Set only by isLiveViewReady from the 0x9412 reply and cleared by sendAfLock; frame
     * extraction is refused while it is false.
     */
    var focusAchieved = false
    /**
     * True from the moment a 0x0D000010 request is sent until it is rejected with a 0x2xxx code or
     * sendAfLock succeeds.
     */
    var focusLockPending = false

    init {
        settingDescriptors.map { it.id }
    }

    /**
     * Sends nothing and returns false when 0x9404 is absent; otherwise the result is the reply's
     * isOk.
     */
    suspend fun queryCapability(): Boolean = if (!operations.contains(0x9404)) {
        false
    } else {
        transport(0x9404, intArrayOf(0x03000011), null, false).isOk
    }

    suspend fun extractJpegFrame(): ByteArray? {
        if (!focusAchieved) {
            return null
        }

        val liveViewResponse = transport(0x9706, intArrayOf(), null, true)
        // A missing payload returns null before isOk is even checked.
        val data = liveViewResponse.data ?: return null
        if (!liveViewResponse.isOk) {
            return null
        }

        // Search header 0xFFD8
        val startIndex = (0 until data.size - 1).firstOrNull {
            data[it] == 0xFF.toByte() && data[it + 1] == 0xD8.toByte()
        } ?: return null

        // Search footer 0xFFD9
        val endIndex = (data.size - 2 downTo startIndex + 2).firstOrNull {
            data[it] == 0xFF.toByte() && data[it + 1] == 0xD9.toByte()
        } ?: return null

        // The + 2 keeps both bytes of the end marker.
        return data.copyOfRange(startIndex, endIndex + 2)
    }

    suspend fun isLiveViewReady(): Boolean {
        // Returns without any request once focus was achieved, until sendAfLock clears the flag.
        if (focusAchieved) {
            return true
        }
        if (!operations.contains(0x9412) || !operations.contains(0x9706)) {
            return false
        }

        // A lock left pending from an earlier call is cleared with the 0x0D000011 request first;
        // if that fails, no new lock is sent.
        if (focusLockPending && !sendAfLock()) {
            return false
        }

        // Set before sending, so a later call still clears this request first if it does not
        // complete.
        focusLockPending = true
        val afLockResponse = transport(0x9412, intArrayOf(0x0D000010), null, false)
        focusAchieved = afLockResponse.isOk
        // A 0x2xxx response means the request was rejected, so it is no longer pending
        if (!focusAchieved && afLockResponse.responseCode in 0x2000 until 0x3000) {
            // Any other failure code leaves the flag true, for example 0x4001. The next call then
            // goes through sendAfLock before retrying.
            focusLockPending = false
        }
        return focusAchieved
    }

    suspend fun sendAfLock(): Boolean {
        // With nothing pending there is nothing to clear, so it reports success without sending.
        if (!focusLockPending) {
            return true
        }

        val afUnlockResponse = transport(0x9412, intArrayOf(0x0D000011), null, false)
        if (!afUnlockResponse.isOk) {
            // On failure both flags stay as they were, so a later call tries again.
            return false
        }

        focusAchieved = false
        focusLockPending = false
        return true
    }

    companion object {
        val sceneModes = mapOf(
            2 to "自动",
            4 to "日光",
            5 to "荧光灯",
            6 to "白炽灯",
            7 to "闪光灯",
            0x8008 to "阴天",
            0x8009 to "自定义白平衡",
            0x800A to "黑白",
            0x800B to "预设 1",
            0x800C to "预设 2",
            0x800D to "预设 3",
            0x800E to "预设 4",
            0x800F to "阴影",
            0x8010 to "色温 1",
            0x8011 to "色温 2",
            0x8012 to "色温 3",
            0x8013 to "色温 4",
            0x8014 to "自动（冷色）",
            0x8015 to "自动（暖色）",
        )

        /**
         * Looked up by position, 0 to 6, not by key.
         */
        val afModes = listOf("AF", "微距 AF", "微距 AF（D）", "MF", "AF-S", "AF-C", "AF-F")

        /**
         * 10 and 2_560 share the label "C3", so labels cannot be mapped back to a single key.
         */
        val programModes = mapOf(
            0 to "P",
            1 to "A",
            2 to "S",
            3 to "M",
            5 to "创意视频",
            7 to "iA",
            8 to "C1",
            9 to "C2",
            10 to "C3",
            12 to "S&Q",
            13 to "C4",
            14 to "C5",
            1_280 to "视频 P",
            1_281 to "视频 A",
            1_282 to "视频 S",
            1_283 to "视频 M",
            2_560 to "C3",
            2_561 to "C3-1",
            2_562 to "C3-2",
            2_563 to "C3-3",
            3_072 to "S&Q P",
            3_073 to "S&Q A",
            3_074 to "S&Q S",
            3_075 to "S&Q M",
        )

        /**
         * 1, 0x101 and 0x102 share a label, so labels are not unique here either.
         */
        val driveModes = mapOf(
            0 to "单拍",
            1 to "高速连拍",
            3 to "自拍",
            4 to "延时拍摄",
            8 to "SH40 连拍",
            9 to "高分辨率",
            0x101 to "高速连拍",
            0x102 to "高速连拍",
            0x103 to "中速连拍",
            0x104 to "低速连拍",
            0x301 to "自拍 10 秒",
            0x302 to "自拍 10 秒（3 张）",
            0x303 to "自拍 2 秒",
        )

        val imageQualities = mapOf(
            0 to "精细",
            1 to "标准",
            3 to "RAW",
            4 to "RAW + 精细",
            5 to "RAW + 标准",
            0xC to "合成",
        )

        val meteringModes = listOf("点测光", "多点测光", "中央重点测光", "高光重点测光")

        /**
         * The labels L, M and S repeat for three key groups; each value is decided by the full
         * key.
         */
        val imageSizes = mapOf(
            0x1008 to "L",
            0x1106 to "M",
            0x1206 to "S",
            0x2005 to "L",
            0x2105 to "M",
            0x2205 to "S",
            0x2006 to "L",
            0x2106 to "M",
            0x2206 to "S",
            0x2701 to "XS",
        )

        /**
         * For COLOR_TEMPERATURE, AE_MODE, DRIVE_MODE, IMAGE_QUALITY and IMAGE_SIZE, the third and
         * fourth arguments are equal. In every other entry they differ by one.
         */
        val settingDescriptors = listOf(
            FieldSpec(CameraProperty.APERTURE, "光圈", 0x02000040, 0x02000041, 48),
            FieldSpec(CameraProperty.SHUTTER_SPEED, "快门速度", 0x02000030, 0x02000031, 32),
            FieldSpec(CameraProperty.ISO, "ISO", 0x02000020, 0x02000021, 32),
            FieldSpec(CameraProperty.EXPOSURE_COMPENSATION, "曝光补偿", 0x02000060, 0x02000061, 48),
            FieldSpec(CameraProperty.WHITE_BALANCE, "白平衡", 0x02000050, 0x02000051, 48),
            FieldSpec(CameraProperty.COLOR_TEMPERATURE, "色温", 0x02000052, 0x02000052, 48),
            FieldSpec(CameraProperty.AF_MODE, "对焦模式", 0x02000070, 0x02000071, 48),
            FieldSpec(CameraProperty.AE_MODE, "曝光模式", 0x02000082, 0x02000082, 16),
            FieldSpec(CameraProperty.DRIVE_MODE, "驱动模式", 0x02000081, 0x02000081, 16),
            FieldSpec(CameraProperty.IMAGE_QUALITY, "图像质量", 0x020000A2, 0x020000A2, 48),
            FieldSpec(CameraProperty.IMAGE_SIZE, "图像尺寸", 0x020000A1, 0x020000A1, 48),
            FieldSpec(CameraProperty.METERING_MODE, "测光模式", 0x020000B0, 0x020000B1, 48),
            FieldSpec(CameraProperty.BATTERY_LEVEL, "电量", 0x16000010, 0x16000011, 16),
        )
    }
}

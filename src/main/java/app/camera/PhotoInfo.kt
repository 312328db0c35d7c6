package app.camera

import app.camera.cache.PhotoIdentity

/**
 * 照片信息数据类 / Photo Info Data Class
 * 
 * 用于存储单张照片的元数据信息
 */
data class PhotoInfo(
    /**
     * PTP对象句柄 / PTP Object Handle
     */
    val objectHandle: Long,
    
    /**
     * 文件名 / Filename
     */
    val filename: String,
    
    /**
     * 文件大小（字节）/ File size in bytes
     */
    val size: Long,
    
    /**
     * 拍摄时间（时间戳）/ Capture date as timestamp
     */
    val captureDate: Long,
    
    /**
     * 缩略图数据（可选）/ Thumbnail data (optional)
     */
    val thumbnailData: ByteArray?,
    
    /**
     * 星级评分 / Rating
     */
    val rating: Int = 0,
    
    /**
     * 格式代码 / Format code
     */
    val format: Int,
    
    /**
     * 存储ID / Storage ID
     */
    val storageId: Int,
    
    /**
     * 父对象句柄 / Parent handle
     */
    val parentHandle: Long = 0,

    /**
     * 相机侧原始拍摄时间 / Raw capture timestamp text from camera.
     */
    val captureTimeRaw: String? = null,

    /**
     * 照片身份 / Photo identity.
     */
    val identity: PhotoIdentity? = null,

    /**
     * 发现该条目的 Canon 会话 ID / Canon session id.
     */
    val liveCanonSessionId: Long = 0L,

    /**
     * 发现该条目的 PTP 会话 ID / PTP session id.
     */
    val livePtpSessionId: Long = 0L,

    /**
     * Lumix 相机证据 / Lumix camera evidence.
     */
    val lumixCameraEvidence: String? = null,

    /**
     * 仅存在于 Lumix RAM 本地 / Lumix RAM-local only.
     */
    val lumixRamLocalOnly: Boolean = false
) {
    /**
     * Format 0x3001, a PTP association: a folder on the card. The filename is never consulted.
     */
    val isFolder: Boolean
        get() = format != 0 && format == 0x3001

    /**
     * Either a listed format code or a listed extension is enough. The extension is uppercased, so
     * case is ignored. A name with no dot yields "", which matches nothing.
     */
    val isRawImage: Boolean
        get() = format != 0 && (format in 0xB100 until 0xB200 || format == 0x3802) ||
            filename.substringAfterLast('.', "").uppercase() in listOf(
                "NEF", "HIF", "NRW", "CR2", "CR3", "CRW", "ARW", "SRF", "SR2",
                "RAF", "ORF", "RW2", "PEF", "DNG"
            )

    /**
     * until excludes its end, so the range covers 0xB980 to 0xB9FF. When format is 0, only the
     * extension decides.
     */
    val isVideo: Boolean
        get() = format != 0 && (format == 0x300A ||
                format == 0x300B ||
                format == 0xB982 ||
                format in 0xB980 until 0xBA00) ||
            filename.substringAfterLast('.', "").uppercase() in listOf(
                "AVI", "MP4", "MOV", "MPEG", "MPG", "M4V", "MTS", "M2TS"
            )
}

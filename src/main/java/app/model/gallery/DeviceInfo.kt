package app.model.gallery

/**
 * MTP 设备信息
 * @param manufacturer 设备制造商
 * @param model 设备型号
 * @param serialNumber 设备序列号
 * @param version 设备版本
 */
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val serialNumber: String,
    val version: String
) {
    /**
     * Prints all four fields, labelled MTPDeviceInfo rather than DeviceInfo.
     */
    override fun toString(): String =
        "MTPDeviceInfo(manufacturer=$manufacturer, model=$model, serialNumber=$serialNumber, version=$version)"
}

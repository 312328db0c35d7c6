/*
 * Holds one camera model's feature support record, read and written by Gson under the snake_case
 * keys in the annotations; each capability is a SupportType, and only the firmware version may be
 * null.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName as b_2
import com.example.paimalink.models.SupportType

/**
 * 相机功能信息
 */
data class CameraFeatureRecord(
    @b_2("model_code") val modelCode: String,
    @b_2("model_name") val modelName: String,
    @b_2("model_brand") val modelBrand: String,
    @b_2("firmware_version") val firmwareVersion: String?,
    @b_2("support_read_tf_card") val supportReadTfCard: SupportType,
    @b_2("support_ftp") val supportFtp: SupportType,
    @b_2("support_upload_on_shot") val supportUploadOnShot: SupportType,
    @b_2("support_live_view") val supportLiveView: SupportType,
    @b_2("support_remote_capture") val supportRemoteCapture: SupportType,
    @b_2("last_update_time") val lastUpdateTime: Long,
    @b_2("reported") val reported: Boolean
) {
    /**
     * Joins brand and code with an underscore, so brand B1 and code M2 give B1_M2.
     */
    fun getModelKey(): String = "${modelBrand}_${modelCode}"
}

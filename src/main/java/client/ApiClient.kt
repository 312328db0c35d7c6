package client

import app.flow.DeviceReportSuspendLambda
import app.network.NetworkHolder
import app.photo.util.DataSuccess
import app.photo.util.ExceptionFailure
import app.photo.util.ParseError
import app.photo.util.ParseResult
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.models.CameraReportRequest
import com.example.paimalink.models.CameraReportResponse
import com.example.paimalink.models.PhoneReportResponse
import com.example.paimalink.models.SupportType
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** 设备上报的云端客户端：手机信息（DeviceReportSuspendLambda 模式 1）与相机型号（DeviceApiService.reportCameraModel） */
object ApiClient {
    fun getGalleryApiService(): GalleryApiService = NetworkHolder.galleryApi()

    @Suppress("UNCHECKED_CAST")
    suspend fun reportPhone(): ParseResult<PhoneReportResponse> =
        coroutineScope(DeviceReportSuspendLambda(2, 1, null) as suspend CoroutineScope.() -> ParseResult<PhoneReportResponse>)

    /** 上报请求没有实时取景字段，liveViewSupport 只记入日志 */
    suspend fun reportCamera(
        modelName: String,
        modelCode: String,
        modelBrand: String,
        version: String?,
        ftpSupport: SupportType,
        liveViewSupport: SupportType,
        tfCardReadSupport: SupportType
    ): ParseResult<CameraReportResponse> = try {
        FileLogger.i("DeviceReportUtil", "上报相机: $modelBrand $modelCode, FTP=$ftpSupport, LiveView=$liveViewSupport, TF卡=$tfCardReadSupport")
        val response = NetworkHolder.deviceApi().reportCameraModel(
            CameraReportRequest(modelCode, modelName, modelBrand, version, tfCardReadSupport, ftpSupport)
        )
        val body = response.body()
        when {
            response.isSuccessful && body != null -> DataSuccess(body)
            response.isSuccessful -> ParseError("响应体为空", response.code())
            else -> ParseError("HTTP ${response.code()}: ${response.message()} | ${response.errorBody()?.string() ?: "无错误详情"}", response.code())
        }
    } catch (e: Exception) {
        FileLogger.e("DeviceReportUtil", "相机上报异常: ${e.message}", e)
        ExceptionFailure(e) as ParseResult<CameraReportResponse>
    }
}

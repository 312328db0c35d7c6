/*
 * Wraps three coroutine bodies in one object, chosen by mode. Mode 0 reports whether an integer
 * argument is positive. Mode 1 reads brand, model and OS version from Build, posts them through
 * the device API and turns the HTTP response into DataSuccess, ParseError or ExceptionFailure.
 * Mode 2 suspends until cancelled. invoke builds a fresh instance through create and runs its
 * invokeSuspend. For modes 1 and 2, count is the resume step, so a suspended call re-enters
 * invokeSuspend with count 1 and the awaited result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import android.os.Build
import app.network.NetworkHolder
import app.photo.util.DataSuccess
import app.photo.util.ExceptionFailure
import app.photo.util.ParseError
import app.photo.util.PhotoUtils
import com.example.paimalink.models.PhoneReportRequest
import com.example.paimalink.models.PhoneReportResponse
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.awaitCancellation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

// Three suspend lambdas share this class; mode selects which body runs.
internal class DeviceReportSuspendLambda(
        arity: Int,
        val mode: Int,
        completion: Continuation<Any?>?
    ) : SuspendLambda(
    arity,
    completion
), Function2<Any?, Any?, Any?> {
    /**
     * In mode 0 this is the argument copied in by create; in modes 1 and 2 it is the step label, 0
     * on first entry and 1 once the suspending call has started.
     */
    var count = 0

    /**
     * A new instance is made for each call, so count is never shared between runs; only mode 0
     * reads value, which must be a Number, e.g. 3 becomes count 3.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> DeviceReportSuspendLambda(2, 0, completion as Continuation<Any?>).also {
                it.count = (value as Number).toInt()
            }

            1 -> DeviceReportSuspendLambda(
                2,
                1,
                completion as Continuation<Any?>
            )

            else -> DeviceReportSuspendLambda(
                2,
                2,
                completion as Continuation<Any?>
            )
        }

    /**
     * Each branch starts a fresh instance with a Unit result, so invokeSuspend begins at step 0
     * (or, in mode 0, with the argument).
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (mode) {
            0 -> ((create(p1, p2 as Continuation<*>) as DeviceReportSuspendLambda)).invokeSuspend(
                Result.success(Unit)
            )

            1 -> ((create(
                p1 as CoroutineScope,
                p2 as Continuation<*>
            ) as DeviceReportSuspendLambda)).invokeSuspend(
                Result.success(Unit)
            )

            else -> {
                ((create(p1 as CoroutineScope, p2 as Continuation<*>) as DeviceReportSuspendLambda)).invokeSuspend(
                    Result.success(Unit)
                )
                // Mode 2 discards what invokeSuspend returned and always reports suspension to the
                // caller.
                COROUTINE_SUSPENDED
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (mode) {
            0 -> {
                val suspended = COROUTINE_SUSPENDED
                result.getOrThrow()
                // Returns a Boolean: count 5 gives true, 0 or -2 gives false.
                count > 0
            }

            1 -> {
                var response: Any?
                val suspended = COROUTINE_SUSPENDED
                // Count 0 is the first entry and count 1 a resume after the API call; any other
                // value throws before the try, so it is not wrapped as ExceptionFailure.
                if (count == 0) {
                    result.getOrThrow()
                } else if (count != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    if (count == 0) {
                        FileLogger.i("DeviceReportUtil", "开始上报设备信息")

                        PhotoUtils.logBrand()
                        val brand = Build.BRAND
                        PhotoUtils.logModel()
                        val branModelVar = Build.MODEL
                        PhotoUtils.logAndroidVersion()
                        val osVersion = Build.VERSION.RELEASE

                        // A blank model falls back to "Android", so modelCode is never blank.
                        val modelCode = if (branModelVar.isBlank()) "Android" else branModelVar
                        val modelName = if ("".isBlank()) modelCode else ""

                        val payload = PhoneReportRequest(
                            modelCode,
                            modelName,
                            brand,
                            "android",
                            osVersion
                        )

                        FileLogger.i("DeviceReportUtil", "上报数据: brand=$brand, modelCode=${payload.modelCode}, modelName=${payload.modelName}, osVersion=$osVersion")

                        // Set before the call starts so that, if it suspends, the resume takes the
                        // else branch below and reads the response from result.
                        count = 1

                        val api = NetworkHolder.deviceApi()
                        // Runs the request with this object as its continuation; a direct return
                        // value falls through at once, while COROUTINE_SUSPENDED is passed up and
                        // the response arrives later through invokeSuspend.
                        response = (suspend { api.reportPhoneModel(payload) }).startCoroutineUninterceptedOrReturn(this)

                        if (response == suspended) {
                            return suspended
                        }
                    } else {
                        // Rethrows a failed request so that the catch below turns it into
                        // ExceptionFailure.
                        result.getOrThrow()
                        response = result.getOrNull()
                    }

                    val apiResponse = response as Response<PhoneReportResponse>

                    // isSuccessful covers codes 200 to 299; such a response with a null body still
                    // becomes ParseError carrying the status code.
                    if (apiResponse.isSuccessful) {
                        val resBody = apiResponse.body()
                        return if (resBody != null) {
                            FileLogger.i("DeviceReportUtil", "上报成功: ${resBody.message}, action=${resBody.action}")
                            DataSuccess(resBody)
                        } else {
                            FileLogger.e("DeviceReportUtil", "上报失败: 响应体为空")
                            ParseError("响应体为空", apiResponse.code())
                        }
                    } else {
                        // The returned ParseError message joins the status line and the error
                        // details with " | ", e.g. "HTTP 500: Server Error | <body text>"; a
                        // missing error body is replaced by a fixed text.
                        val errorString = apiResponse.errorBody()?.string() ?: "无错误详情"
                        val fullStatus = "HTTP ${apiResponse.code()}: ${apiResponse.message()}"
                        FileLogger.e("DeviceReportUtil", "上报失败: $fullStatus")
                        FileLogger.e("DeviceReportUtil", "错误详情: $errorString")
                        return ParseError("$fullStatus | $errorString", apiResponse.code())
                    }
                } catch (e: Exception) {
                    // Any Exception raised inside the try, including a failed cast of the
                    // response, is logged and returned as ExceptionFailure instead of being
                    // thrown.
                    FileLogger.e("DeviceReportUtil", "上报异常: ${e.message}", e)
                    ExceptionFailure(e)
                }
            }

            else -> {
                val suspended = COROUTINE_SUSPENDED
                // Count 1 means resumed after awaitCancellation; a failed result is rethrown by
                // getOrThrow.
                if (count != 0) {
                    if (count != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    // The awaited call yields no value, so a normal resume is an error.
                    throw KotlinNothingValueException()
                }
                result.getOrThrow()
                // Marks the wait as started before calling awaitCancellation; that call's return
                // value is ignored and the body reports suspension.
                count = 1
                (suspend { awaitCancellation() }).startCoroutineUninterceptedOrReturn(this)
                suspended
            }
        }
    }
}

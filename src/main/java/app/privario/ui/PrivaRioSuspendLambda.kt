package app.privario.ui

import a.a_2
import androidx.appcompat.widget.i0_2
import app.camera.ResumableTask
import app.camera.UsbCameraSession
import app.camera.session.SaveTargetController
import app.camera3.CloudPrintRepository
import app.camera3.DeviceReportManager
import app.camera3.PhoneGalleryManager
import app.pages.FetchLatestPhotoCoroutine
import app.pages.LiveViewController
import app.pages.PhotoWaitCoroutine
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.ui.screen.MultiStepSuspendLambda
import com.example.paimalink.util.FileLogger

/** Suspend lambda shared by several callers; [kind] selects which task runs on [data]. */
class PrivaRioSuspendLambda(
    @JvmField val data: Any?,
    completion: l5.e<*>?,
    @JvmField val kind: Int,
) : n5.i(1, completion as l5.e<Any?>?),
    v5.c_2<Any?, Any?> {
    /**
     * Resume point of this instance. 0 means not started. Each branch sets the next value before a
     * call that may suspend, so that a resume lands after that call instead of repeating it.
     */
    @JvmField
    var state: Int = 0

    /**
     * Builds a fresh instance with the same data and kind, so every run starts at state 0. Any
     * kind other than 0 to 6 becomes 7. A data object of the wrong type for its kind throws
     * ClassCastException here.
     */
    override fun create(completion: l5.e<*>): l5.e<Unit> =
        when (kind) {
            0 -> PrivaRioSuspendLambda(this.data as i0_2, completion, 0)
            1 -> PrivaRioSuspendLambda(this.data as SaveTargetController, completion, 1)
            2 -> PrivaRioSuspendLambda(this.data as DeviceReportManager, completion, 2)
            3 -> PrivaRioSuspendLambda(this.data as MultiStepSuspendLambda, completion, 3)
            4 -> PrivaRioSuspendLambda(this.data as PhoneGalleryManager, completion, 4)
            5 -> PrivaRioSuspendLambda(this.data as CloudPrintRepository, completion, 5)
            6 -> PrivaRioSuspendLambda(this.data as LiveViewController, completion, 6)
            else -> PrivaRioSuspendLambda(this.data as UsbCameraSession, completion, 7)
        }

    /**
     * Every kind takes the same path: create a new instance and run it with Unit. The state of
     * this receiver is never advanced by invoke.
     */
    override fun invoke(
        p1: Any?,
    ): Any? =
        when (kind) {
            0 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            1 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            2 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            3 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            4 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            5 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            6 -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
            else -> (create(p1 as l5.e<*>) as PrivaRioSuspendLambda).invokeSuspend(Unit)
        }

    public override fun invokeSuspend(result: Any?): Any? {
        when (kind) {
            0 ->
                when (state) {
                    0 -> {
                        a_2.M(result)
                        // Set before the call so that, if it suspends, the resume takes state 1
                        // and returns its result unchanged.
                        state = 1
                        // Returns whatever the call gives, either the suspension marker or the
                        // finished value. Both end this step.
                        return ((data as i0_2).b as GalleryApiService)
                            .getPrivaRioTemplates(this)
                    }

                    1 -> {
                        a_2.M(result)
                        return result
                    }

                    else -> {
                        // Only states 0 and 1 are ever set for this kind.
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

            1 ->
                when (state) {
                    0 -> {
                        a_2.M(result)
                        state = 1
                        // Passing this as the continuation makes the resume come back here in
                        // state 1.
                        return (data as SaveTargetController).invoker.invoke(
                            37898,
                            intArrayOf(134217872),
                            null,
                            true,
                            this,
                        )
                    }

                    1 -> {
                        a_2.M(result)
                        return result
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

            2 ->
                when (state) {
                    0 -> {
                        a_2.M(result)
                        state = 1
                        return f6.a0_2.G(
                            m6.d_2.b,
                            ResumableTask((data as DeviceReportManager), null, 16),
                            this,
                        )
                    }

                    1 -> {
                        a_2.M(result)
                        return result
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

            3 -> {
                when (state) {
                    0 -> {
                        a_2.M(result)
                        state = 1
                        // When this call finishes without suspending, control falls through to the
                        // invoke below within the same run.
                        if (f6.a0_2.k(100L, this) ==
                            m5.a_2.COROUTINE_SUSPENDED
                        ) {
                            return m5.a_2.COROUTINE_SUSPENDED
                        }
                    }

                    // After resuming from the first step, the value is discarded and control
                    // continues to the invoke below.
                    1 -> {
                        a_2.M(result)
                    }

                    2 -> {
                        a_2.M(result)
                        return result
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // Set before handing this continuation to the nested lambda, so its result is
                // returned as-is from state 2.
                state = 2
                return (data as MultiStepSuspendLambda).invoke(this)
            }

            4 ->
                when (state) {
                    0 -> {
                        a_2.M(result)
                        state = 1
                        return (data as PhoneGalleryManager)
                            .apiService
                            .getPhoneGalleries(
                                null,
                                50,
                                this,
                            )
                    }

                    1 -> {
                        a_2.M(result)
                        return result
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

            5 ->
                when (state) {
                    0 -> {
                        a_2.M(result)
                        state = 1
                        return (data as CloudPrintRepository)
                            .api
                            .getPrivaRioPrintPresets(this)
                    }

                    1 -> {
                        a_2.M(result)
                        return result
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

            // States: 0 start capture, 1 resumed after capture, 2 resumed after waiting, 3 resumed
            // after fetching.
            6 -> {
                // Capture, wait for the photo to be ready, then fetch it.
                val controller = data as LiveViewController
                val suspended = m5.a_2.COROUTINE_SUSPENDED
                val waited: Any?
                if (state == 2) {
                    a_2.M(result)
                    waited = result
                } else {
                    val captured: Any?
                    when (state) {
                        0 -> {
                            a_2.M(result)
                            FileLogger.i(
                                "PrivaRioCameraController",
                                "📷 发送LiveView拍摄命令（InitiateCaptureReclnMedia）",
                            )
                            state = 1
                            captured = controller.cameraSession.triggerRemoteCapture(this)
                            // A capture that completed without suspending leaves its result in
                            // captured and continues in this run.
                            if (captured == suspended) {
                                return suspended
                            }
                        }

                        1 -> {
                            a_2.M(result)
                            captured = result
                        }

                        3 -> {
                            a_2.M(result)
                            return result
                        }

                        else -> {
                            error("call to 'resume' before 'invoke' with coroutine")
                        }
                    }
                    // A false capture result ends the run with null. No wait or fetch happens.
                    if (!(captured as Boolean)) {
                        FileLogger.e(
                            "PrivaRioCameraController",
                            "❌ LiveView拍摄失败",
                        )
                        return null
                    }
                    FileLogger.i(
                        "PrivaRioCameraController",
                        "⏳ 等待照片就绪...",
                    )
                    state = 2
                    waited = f6.a0_2.G(
                        m6.d_2.b,
                        PhotoWaitCoroutine(controller, null, 1),
                        this,
                    )
                    if (waited == suspended) {
                        return suspended
                    }
                }
                // A false wait result is only logged. The fetch still runs.
                if (!(waited as Boolean)) {
                    FileLogger.w(
                        "PrivaRioCameraController",
                        "⚠️ 等待照片超时",
                    )
                }
                // Set before the fetch so its result is returned unchanged from state 3.
                state = 3
                return f6.a0_2.G(
                    m6.d_2.b,
                    FetchLatestPhotoCoroutine(controller, null),
                    this,
                )
            }

            else -> {
                // Returns true when the camera is already connected or was connected now.
                val session = data as UsbCameraSession
                val connected: Any?
                when (state) {
                    0 -> {
                        a_2.M(result)
                        // Any non-null connectState value counts as connected, and initCamera is
                        // skipped. Only null leads to initCamera.
                        if (session.connectState.value != null) {
                            return true
                        }
                        state = 1
                        connected = session.initCamera(null, this)
                        if (connected == m5.a_2.COROUTINE_SUSPENDED) {
                            return m5.a_2.COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        a_2.M(result)
                        connected = result
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // initCamera's result must be a Boolean. Any other value throws
                // ClassCastException.
                return connected as Boolean
            }
        }
    }
}

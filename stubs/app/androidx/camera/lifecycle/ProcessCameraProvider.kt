// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which cannot open a
// camera on the JVM. The phone's front camera is an image file: frameFile (set by a run or a test);
// with no file there is no camera. Binding records the lifecycle owner and use cases; an ImageCapture
// takes pictures only while it is bound and its owner is at least STARTED, as with CameraX; a bound
// Preview shows the image file through its surface provider.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor() {

    fun hasCamera(selector: CameraSelector): Boolean =
        selector.lensFacing == CameraSelector.LENS_FACING_FRONT && frameFile?.isFile == true

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Any {
        require(hasCamera(selector)) { "No camera for $selector" }
        useCases.forEach {
            if (it is ImageCapture) it.boundOwner = owner
            if (it is Preview) it.surfaceProvider?.onSurfaceRequested(frameFile!!)
        }
        bound += useCases
        return this
    }

    fun unbindAll() {
        bound.forEach { if (it is ImageCapture) it.boundOwner = null }
        bound.clear()
    }

    companion object {
        /** The image file the front camera "sees"; null means the device has no front camera. */
        @JvmStatic
        var frameFile: File? = null

        private val instance = ProcessCameraProvider()
        private val bound = mutableListOf<UseCase>()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}

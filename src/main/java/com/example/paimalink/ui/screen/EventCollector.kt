// Cases 5 and 6 rely on coroutines-internal flow helpers.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.paimalink.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.appcompat.widget.UsbCameraSource
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProduceStateScope
import app.camera3.QueueStats
import app.camera3.TemplateCatalogController
import com.example.paimalink.GalleryActivity
import com.example.paimalink.util.FileLogger
import app.camera4.Frame
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.flow.internal.NULL
import transfer.TransferViewModel

/**
 * kind selects one of ten branches: 0 to 8 each have their own, and every other value, negative
 * ones included, falls to the last. Each branch casts target, and sometimes value, to the type it
 * expects, so a mismatched pair fails with ClassCastException on the first emit.
 */
class EventCollector(
    val target: Any?,
    val kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // The emitted value is ignored, so the counter counts emissions; three emits raise
                // it by 3.
                val counter = target as MutableIntState
                counter.intValue++
            }
            1 -> {
                val controller = target as TemplateCatalogController
                // Each emission, whatever its value, calls ensureRefreshing again.
                controller.ensureRefreshing()
            }
            2 -> {
                val context = target as Context
                // A long toast is shown per emission and the value is ignored, so a burst of
                // emissions queues repeated toasts.
                Toast.makeText(context, "请让电脑端操作员放弃旧的暂停任务，避免重复出纸", Toast.LENGTH_LONG).show()
            }
            3 -> {
                val resultState = target as ProduceStateScope<Any?>
                // The produced state takes each emission in turn, so only the latest value remains
                // visible.
                resultState.value = value
            }
            4 -> {
                val collection = target as MutableCollection<Any?>
                // Values are appended in emission order and nulls are passed through; whether
                // duplicates are kept depends on the collection's own add.
                collection.add(value)
            }
            5 -> {
                val producerScope = target as ProducerScope<Any>
                // Null values cross the channel as the NULL marker.
                val data = (value ?: NULL)
                // send suspends while the channel is full, so a slow consumer slows the upstream
                // flow.
                producerScope.send(data)
            }
            6 -> {
                val objectRef = target as Ref.ObjectRef<Any?>
                objectRef.element = value
                // The first value is stored, then collection is ended at once, so the ref ends up
                // holding only the first emission.
                throw AbortFlowException(this)
            }
            7 -> {
                val stats = value as QueueStats
                // Stats with uploaded equal to 0 change nothing and log nothing.
                if (stats.uploaded > 0) {
                    val mutableState = (target as TransferViewModel).columnCount
                    // columnCount is read as a Number and written back one higher, for example 3
                    // becomes 4, which changes state that observers of the count see.
                    val count = (mutableState.value as Number).toInt()
                    mutableState.value = count + 1
                    FileLogger.i("TransferViewModel", "上传队列完成，触发UI刷新: 已上传${stats.uploaded}张")
                }
            }
            8 -> {
                val message = value as String
                val activity = target as GalleryActivity
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
            else -> {
                val bitmap = value as Bitmap
                // Each bitmap is wrapped in a new Frame and replaces the flow's current value. A
                // state flow keeps only its latest value, so a collector that falls behind can
                // skip frames.
                val trigger = (target as UsbCameraSource).mutableFrames as MutableStateFlow<Frame>
                val frame = Frame(bitmap)
                trigger.value = frame
            }
        }
    }
}

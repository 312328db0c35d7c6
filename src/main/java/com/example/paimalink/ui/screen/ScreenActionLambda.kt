/*
 * Packs six values and a caseId into one no-argument callback, and invoke casts the slots back to
 * the types its case needs. Case 0 launches a binding confirmation, case 1 returns an
 * UploadQueueManager for a destination, case 2 builds a tile-drawing log line, and case 3 saves
 * the pager position and clears the selection. Any other caseId resets six states. The secondary
 * constructors fix caseId to 1 and 4 and reorder their arguments into the slots, so slot contents
 * must match what the chosen case casts them to.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.github.panpf.zoomimage.subsampling.internal.SubsamplingState
import com.example.paimalink.util.FileLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.camera.CoroutineTasks
import app.camera3.BindingManager
import app.camera3.PhotoUploadManager
import app.camera3.ServerConnectionCacheManager
import app.camera3.ImportLockToken
import app.camera3.UploadQueueManager
import transfer.TransferViewModel

class ScreenActionLambda(
    private val slotD: Any?,
    private val slotE: Any?,
    private val slotC: Any?,
    private val slotF: Any?,
    private val slotG: Any?,
    private val slotH: Any?,
    private val caseId: Int
) : () -> Any? {

    /**
     * Maps its arguments into slots D, E, C, F, G, H and selects case 1, so the Context lands in
     * slotE and the scope in slotD.
     */
    constructor(
        e: Context,
        g: kotlinx.coroutines.CoroutineDispatcher,
        d: CoroutineScope,
        c: String,
        f: PhotoUploadManager,
        h: ServerConnectionCacheManager
    ) : this(d, e, c, f, g, h, 1)

    /**
     * Fills the slots for the else branch: caseId 4 has no case of its own, so invoke runs the
     * six-state reset.
     */
    constructor(
        g: MutableState<*>,
        h: MutableState<*>,
        d: MutableState<*>,
        e: MutableState<*>,
        c: MutableState<*>,
        f: MutableState<*>
    ) : this(d, e, c, f, g, h, 4)

    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                val d = slotD as CoroutineScope
                val e = slotE as BindingManager
                val c = slotC as String
                val f = slotF as () -> Unit
                val g = slotG as MutableState<Boolean>
                val h = slotH as MutableState<String?>
                // launch returns at once; confirmBinding runs later in scope d, and cancelling
                // that scope cancels it.
                d.launch { CoroutineTasks().confirmBinding(e, c, f, g, h) }
                return Unit
            }
            1 -> {
                val e = slotE as Context
                val c = slotC as String
                val f = slotF as PhotoUploadManager
                val d = slotD as CoroutineScope
                val g = slotG as kotlinx.coroutines.CoroutineDispatcher
                val h = slotH as ServerConnectionCacheManager
                // Example: a filesDir of /data/files and c of abc give the lookup key
                // /data/files/abc.
                val key = e.filesDir.absolutePath + "/" + c
                var uploadManager = ImportLockToken.lookup(key)
                // Reuses the stored manager only if it is not cancelled and its client has the
                // same destination key. f then takes over its active upload job as currentJob and becomes
                // its client. Otherwise a fresh manager is built and returned, but this branch
                // does not register it.
                if (uploadManager != null && !uploadManager.cancelled &&
                    uploadManager.photoUploadManager.destinationKey == f.destinationKey) {
                    f.currentJob = uploadManager.activeUploadJob
                    uploadManager.photoUploadManager = f
                } else {
                    uploadManager = UploadQueueManager(e, g, d, c, f, h)
                }
                return uploadManager
            }
            2 -> {
                val d = slotD as List<*>
                val e = slotE as Ref.IntRef
                val c = slotC as Ref.IntRef
                val f = slotF as Ref.IntRef
                val g = slotG as Ref.IntRef
                val h = slotH as SubsamplingState
                // Only reads values: the list size and the current element of each of the four
                // counters are copied into the message, and the image source key is appended in
                // quotes.
                val tileCount = d.size
                val insideLoad = e.element
                val outsideLoad = c.element
                val realDraw = f.element
                val background = g.element
                val describeResult = h.imageSource.key()
                return "SubsamplingState. drawTiles. tiles=$tileCount, insideLoadCount=$insideLoad" +
                    ", outsideLoadCount=$outsideLoad, realDrawCount=$realDraw, backgroundCount=$background" +
                    ". '$describeResult'"
            }
            3 -> {
                val d = slotD as PagerState
                val e = slotE as List<*>
                val c = slotC as TransferViewModel
                val f = slotF as MutableIntState
                val g = slotG as MutableIntState
                val h = slotH as MutableIntState
                val currentPage = d.currentPage
                // A currentPage outside the list's indices, as with an empty list, skips saving
                // the position, but the increment and the selection clearing still run.
                if (currentPage in e.indices) {
                    f.intValue = currentPage
                    g.intValue = 0
                    FileLogger.i("TransferActivity", "大图模式返回：保存当前位置 index=$currentPage")
                }
                // h is incremented on every call, whether or not the page position was saved.
                h.intValue = h.intValue + 1
                c.clearSelectedItem()
                c.setCurrentTask(null)
                return Unit
            }
            else -> {
                val g = slotG as MutableState<Boolean>
                val h = slotH as MutableState<String>
                val d = slotD as MutableState<Boolean>
                val e = slotE as MutableState<Boolean>
                val c = slotC as MutableState<Boolean>
                val f = slotF as MutableState<String>
                // g, d, e and c become false, h is set to a fixed marker string, and f is emptied.
                g.value = false
                h.value = "sony_mtp_none"
                d.value = false
                e.value = false
                c.value = false
                f.value = ""
                FileLogger.i("TransferActivity", "Sony MTP用户选择不加载，保持相机会话连接")
                return Unit
            }
        }
    }
}

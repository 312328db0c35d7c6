/*
 * Acts as one (Any?) -> Unit callback whose behaviour is fixed by the constructor that built it.
 * The first constructor sets branch 0. Invoking that instance with a LazyListScope emits a "none"
 * option, one option per string in valueState, and a footer. The second constructor sets branch 1.
 * Invoking that instance with a GridPhotoItem reports false, logs, and launches deletePhoto in the
 * given coroutine scope. Each instance may only read the fields of its own constructor.
 */
package app.ui.transfer

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera3.PhoneGalleryManager
import app.camera.cache.GridPhotoItem
import app.mtp.importer.PhotoManagementUseCase
import transfer.TransferViewModel
import com.example.paimalink.ui.screen.deletePhoto
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared callback with two uses: branch 0 fills the import source list,
 * branch 1 handles the confirmed deletion of a photo.
 */
internal class MTPImportScreenUpdater : (Any?) -> Unit {

    /**
     * Set once by a constructor, 0 for the source list and 1 for deletion, then checked on every
     * invoke.
     */
    private val branch: Int
    private val onSelected: (Any?) -> Unit
    private val coroutineScope: CoroutineScope

    /**
     * Fields from payload through sourceFlag are assigned only by the branch-0 constructor.
     */
    private lateinit var payload: String
    private lateinit var valueState: State<*>
    private lateinit var phoneGalleryManager: PhoneGalleryManager
    private lateinit var pendingState: State<*>
    private lateinit var readyState: State<*>
    private lateinit var mutableState: MutableState<*>
    private lateinit var sourceFlag: State<*>

    /**
     * Assigned only by the branch-1 constructor. Reading any of them from a branch-0 instance
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var photoManagement: PhotoManagementUseCase
    private lateinit var nodeFactory: () -> Unit
    private lateinit var onSelected2: (Any?) -> Unit
    private lateinit var secondaryCallback: (Any?) -> Unit
    private lateinit var nodeFactory2: () -> Unit
    private lateinit var transferViewModel: TransferViewModel
    private lateinit var context: Context

    constructor(
        payload: String,
        onSelected: (Any?) -> Unit,
        valueState: State<*>,
        coroutineScope: CoroutineScope,
        phoneGalleryManager: PhoneGalleryManager,
        pendingState: State<*>,
        readyState: State<*>,
        mutableState: MutableState<*>,
        sourceFlag: State<*>
    ) {
        branch = 0
        this.payload = payload
        this.onSelected = onSelected
        this.valueState = valueState
        this.coroutineScope = coroutineScope
        this.phoneGalleryManager = phoneGalleryManager
        this.pendingState = pendingState
        this.readyState = readyState
        this.mutableState = mutableState
        this.sourceFlag = sourceFlag
    }

    constructor(
        onSelected: (Any?) -> Unit,
        coroutineScope: CoroutineScope,
        photoManagement: PhotoManagementUseCase,
        nodeFactory: () -> Unit,
        onSelected2: (Any?) -> Unit,
        secondaryCallback: (Any?) -> Unit,
        nodeFactory2: () -> Unit,
        transferViewModel: TransferViewModel,
        context: Context
    ) {
        branch = 1
        this.onSelected = onSelected
        this.coroutineScope = coroutineScope
        this.photoManagement = photoManagement
        this.nodeFactory = nodeFactory
        this.onSelected2 = onSelected2
        this.secondaryCallback = secondaryCallback
        this.nodeFactory2 = nodeFactory2
        this.transferViewModel = transferViewModel
        this.context = context
    }

    override fun invoke(arg: Any?) {
        if (branch == 0) {
            // Any argument that is not a LazyListScope throws ClassCastException here.
            val scope = arg as LazyListScope
            // Lazy list keys must be unique. The sources must therefore be distinct and must not
            // equal "none" or "footer", or Compose rejects the duplicate key.
            scope.item(key = "none") {
                NoneOptionItem(payload, onSelected)
            }
            @Suppress("UNCHECKED_CAST")
            val sources = valueState.value as List<String>
            scope.items(sources, key = { it }) { source ->
                SourceOptionItem(source, payload, onSelected)
            }
            scope.item(key = "footer") {
                ImportFooter(
                    coroutineScope,
                    phoneGalleryManager,
                    pendingState,
                    readyState,
                    mutableState,
                    sourceFlag,
                    valueState
                )
            }
        } else {
            val photoToDelete = arg as GridPhotoItem
            // False is reported synchronously, before deletion starts. The deletion itself runs
            // later and asynchronously in coroutineScope, so its outcome is not known when invoke
            // returns.
            onSelected(false)
            FileLogger.i("TransferActivity", "用户确认删除照片")
            coroutineScope.launch {
                deletePhoto(
                    photoManagement,
                    photoToDelete,
                    nodeFactory,
                    onSelected2,
                    secondaryCallback,
                    nodeFactory2,
                    transferViewModel,
                    context
                )
            }
        }
    }
}

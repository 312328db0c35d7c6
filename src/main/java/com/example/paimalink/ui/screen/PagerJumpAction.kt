package com.example.paimalink.ui.screen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger
import transfer.TransferViewModel

/**
 * Two screen actions. The six-state form is the Sony storage dialog's "don't load": it closes the
 * dialog and clears the waiting load state. Kind 3 leaves the large image: the grid's scroll
 * anchor goes to the photo on the pager's current page, then the selection is cleared.
 */
class PagerJumpAction private constructor(
    private val kind: Int,
    private val pagerState: PagerState?,
    private val photos: List<GridPhotoItem>,
    private val viewModel: TransferViewModel?,
    private val anchorIndex: MutableIntState?,
    private val anchorOffset: MutableIntState?,
    private val currentIndex: MutableIntState?,
    private val dialogVisible: MutableState<Boolean>?,
    private val hourKey: MutableState<String?>?,
    private val quickLoadActive: MutableState<Boolean>?,
    private val cameraBusy: MutableState<Boolean>?,
    private val loadingPhotos: MutableState<Boolean>?,
    private val loadingMessage: MutableState<String>?
) : () -> Unit {

    constructor(
        dialogVisible: MutableState<Boolean>,
        hourKey: MutableState<String?>,
        quickLoadActive: MutableState<Boolean>,
        cameraBusy: MutableState<Boolean>,
        loadingPhotos: MutableState<Boolean>,
        loadingMessage: MutableState<String>
    ) : this(0, null, emptyList(), null, null, null, null, dialogVisible, hourKey, quickLoadActive, cameraBusy,
        loadingPhotos, loadingMessage)

    constructor(
        pagerState: PagerState,
        photos: List<GridPhotoItem>,
        viewModel: TransferViewModel,
        anchorIndex: MutableIntState,
        anchorOffset: MutableIntState,
        currentIndex: MutableIntState,
        kind: Int
    ) : this(kind, pagerState, photos, viewModel, anchorIndex, anchorOffset, currentIndex, null, null, null, null,
        null, null)

    override fun invoke() {
        if (kind == 3) {
            val page = pagerState!!.currentPage
            // A page outside the list keeps the previous anchor.
            if (page in photos.indices) {
                currentIndex!!.intValue = page
                anchorIndex!!.intValue = page
                anchorOffset!!.intValue = 0
            }
            viewModel!!.clearSelectedItem()
            viewModel.setCurrentTask(null)
            return
        }
        dialogVisible!!.value = false
        hourKey!!.value = null
        quickLoadActive!!.value = false
        cameraBusy!!.value = false
        loadingPhotos!!.value = false
        loadingMessage!!.value = ""
        FileLogger.i("TransferActivity", "Sony存储: 用户选择不加载")
    }
}

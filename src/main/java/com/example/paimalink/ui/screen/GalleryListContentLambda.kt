/*
 * Builds gallery UI behaviour as one function object whose role is fixed by kind. Kind 0 fills a
 * LazyListScope with one item per photo and an optional footer, and kind 1 reacts to a pager page
 * index. Each internal constructor sets kind and stores its arguments in shared untyped fields,
 * which invoke casts back to the types that constructor accepted. Both constructors set the three
 * lateinit State fields, so either path can read them; the other fields stay null unless the
 * matching constructor filled them.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.FunctionDispatcher
import app.camera.cache.CurrentPhoto
import app.camera3.PhoneGalleryManager
import app.ui.transfer.LongValueHolder
import app.ui.transfer.isCurrentPhotoSelected
import kotlinx.coroutines.CoroutineScope

internal class GalleryListContentLambda private constructor(private val kind: Int) : (Any?) -> Any? {
    private lateinit var itemsState: State<*>
    private var itemContent: Any? = null
    private var headerContent: Any? = null
    private var repository: Any? = null
    private var pendingState: Any? = null
    private lateinit var footerVisibleState: State<*>
    private lateinit var footerTextState: State<*>
    // For the gallery list these three hold the coroutine scope, the gallery manager and a no-argument callback.
    private var timestampState: Any? = null
    private var pagerState: Any? = null
    private var pageIndexState: Any? = null
    private var longHolder: LongValueHolder? = null
    private var currentPhoto: CurrentPhoto? = null
    private var callback: ((Int) -> Unit)? = null

    internal constructor(itemsState: State<*>, itemContent: Function1<*, *>, headerContent: Function1<*, *>, repository: Function1<*, *>, pendingState: Function1<*, *>, footerVisibleState: State<*>, footerTextState: State<*>, timestampState: CoroutineScope, pagerState: PhoneGalleryManager, pageIndexState: Function0<*>) : this(0) {
        this.itemsState = itemsState
        this.itemContent = itemContent
        this.headerContent = headerContent
        this.repository = repository
        this.pendingState = pendingState
        this.footerVisibleState = footerVisibleState
        this.footerTextState = footerTextState
        this.timestampState = timestampState
        this.pagerState = pagerState
        this.pageIndexState = pageIndexState
    }

    internal constructor(longHolder: LongValueHolder, currentPhoto: CurrentPhoto, callback: (Int) -> Unit, pendingState: MutableState<*>, timestampState: MutableLongState, itemsState: State<*>, footerVisibleState: State<*>, pagerState: PagerState, footerTextState: State<*>, pageIndexState: State<*>) : this(1) {
        this.longHolder = longHolder
        this.currentPhoto = currentPhoto
        this.callback = callback
        this.pendingState = pendingState
        this.timestampState = timestampState
        this.itemsState = itemsState
        this.footerVisibleState = footerVisibleState
        this.pagerState = pagerState
        this.footerTextState = footerTextState
        this.pageIndexState = pageIndexState
    }

    /**
     * Kind 0 expects a LazyListScope and returns Unit after adding items; the only other kind the
     * constructors can produce is 1, which expects an Int page index.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        if (kind == 0) {
            val lazyColumn = p1 as LazyListScope
        // The photo list is read once per call, so count, keys, content types and item bodies all
        // use the same snapshot; with 5 photos, indices 0 to 4 are emitted.
        val photos = itemsState.value as List<*>
        // Every content type is null, because IndexAccessLambda only reads list[index] and returns
        // null.
        lazyColumn.items(
            count = photos.size,
            key = IndexedListMapper(2, photos, FunctionDispatcher(11)),
            contentType = IndexAccessLambda(photos, 2)
        ) { index ->
            GridItemsContent(photos, itemContent, headerContent, repository, pendingState).invoke(index)
        }
            val footerTime = footerVisibleState.value as Boolean
        // The footer is added when the visible flag is true or the footer text is non-null. So
        // false with text "x" still adds it, while false with null text leaves it out.
        if (footerTime || footerTextState.value as String? != null) {
            lazyColumn.item(
                key = "footer",
                contentType = null
            ) {
                PhoneGalleryHeaderItem(timestampState as CoroutineScope, pagerState as PhoneGalleryManager, pageIndexState as () -> Unit, footerTextState).invoke(this)
            }
        }
        return Unit
    }
    // Kind 1 clears pendingState before the checks, so it is reset even when the callback does not
    // fire.
    val pageIdx = p1 as Int
        (pendingState as MutableState<Any?>).value = null
            // The callback gets the page index only when the holder matches the long state's
            // current value and isCurrentPhotoSelected agrees for currentPhoto.
            if (longHolder!!.matches((timestampState as MutableLongState).longValue) &&
            isCurrentPhotoSelected(itemsState, footerVisibleState, pagerState as PagerState, footerTextState, pageIndexState as State<*>, currentPhoto!!)) {
            callback!!.invoke(pageIdx)
        }
        return Unit
    }
}

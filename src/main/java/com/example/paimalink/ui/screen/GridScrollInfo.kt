package com.example.paimalink.ui.screen

/** One layout pass of the photo grid, read by the load-more trigger (GalleryEffectCollector case 0). */
data class GridScrollInfo(
    val lastVisibleItemIndex: Int?,
    val totalItemsCount: Int,
    val isScrollInProgress: Boolean,
    val lastScrolledForward: Boolean
)

package com.example.paimalink.ui.screen

/** 网格加载更多判断所用的滚动状态快照 */
data class GridLoadMoreSnapshot(
    val lastVisibleItemIndex: Int?,
    val totalItemsCount: Int,
    val isScrollInProgress: Boolean,
    val lastScrolledForward: Boolean
)

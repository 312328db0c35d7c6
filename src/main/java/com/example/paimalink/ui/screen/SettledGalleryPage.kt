package com.example.paimalink.ui.screen

/**
 * 横向 Pager 结算到的页：页序号及该页的照片。
 */
data class SettledGalleryPage(
    val index: Int,
    val photo: GalleryPhotoVersion
)

package com.example.paimalink.ui.screen

import android.graphics.Bitmap
import app.camera.PhotoInfo

/**
 * 照片网格项，包含缩略图信息
 */
data class PhotoGridItemWithBitmap(
    val index: Int,
    val photoInfo: PhotoInfo,
    val thumbnail: Bitmap? = null,
    val isSelected: Boolean
)

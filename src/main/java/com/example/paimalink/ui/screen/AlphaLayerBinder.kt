package com.example.paimalink.ui.screen

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import app.camera.cache.PhotoSyncState

/**
 * 将状态中的透明度应用到图形层。
 *
 * @param alphaState Alpha 状态
 */
private fun AlphaLayerBinder(alphaState: State<Float>): (GraphicsLayerScope) -> Unit = { layer ->
    layer.alpha = alphaState.value
}

/**
 * 将同步状态转发给状态中保存的最新回调。
 *
 * @param callbackState 回调状态
 */
private fun SyncStateForwarder(callbackState: State<(PhotoSyncState) -> Unit>): (PhotoSyncState) -> Unit = { syncState ->
    callbackState.value(syncState)
}

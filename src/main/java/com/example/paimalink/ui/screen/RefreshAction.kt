package com.example.paimalink.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.UsbCameraSession
import com.example.paimalink.util.FileLogger

/**
 * The top bar's refresh: with a connected camera and no load, download or scan running, stops the
 * paging and bumps the refresh counter, which reruns the photo list load.
 */
class RefreshAction(
    private val cameraService: UsbCameraSession,
    private val connectionStatus: State<String>,
    private val downloading: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val loadingPhotos: MutableState<Boolean>,
    private val paging: MutableState<Boolean>,
    private val refreshCounter: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (connectionStatus.value != "已连接" || cameraService.activeSession == null) {
            FileLogger.w("TransferActivity", "刷新: 相机未连接")
            return
        }
        if (downloading.value || scanning.value || loadingPhotos.value) {
            FileLogger.i("TransferActivity", "刷新: 正在加载，忽略")
            return
        }
        paging.value = false
        refreshCounter.intValue = refreshCounter.intValue + 1
        FileLogger.i("TransferActivity", "刷新相册: 第 ${refreshCounter.intValue} 次")
    }
}

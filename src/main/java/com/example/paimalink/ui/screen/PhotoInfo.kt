/*
 * Shows the error state of a photo card's thumbnail. It pulls the failure out of the Coil painter
 * state, decides whether the camera connection must be restored, and shows a centered message in a
 * box that can be tapped. The constructor holds the camera session, the grid item, a shared retry
 * counter and a shared disconnected flag, and passes all of them on to the click action.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.sony.SonyBusyException as BusyException
import app.camera.ConnectingState
import app.camera.DownloadException
import app.camera.ReconnectingState
import app.camera.UnexpectedException
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.sony.PtpException
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

class PhotoInfo (
    private val imageRequest: UsbCameraSession,
    private val imageLoader: GridPhotoItem,
    private val retryCount: MutableIntState,
    private val cameraDisconnected: MutableState<Boolean>
) {
    /**
     * Error content of the photo card's thumbnail image; tapping it retries or asks to reconnect.
     */
    @Composable
    operator fun invoke(
        bitmapHolder: SubcomposeAsyncImageScope,
        uiState: AsyncImagePainter.State.Error
    ) {
        val bitmapValue = bitmapHolder.painter.state
        // Each safe cast stops the chain, so error is null unless the painter failed with a
        // DownloadException.
        val error = ((bitmapValue as? AsyncImagePainter.State.Error)?.result?.throwable as? DownloadException)?.error
        // A cause is only read when the error is an UnexpectedException, so it stays null for the
        // connecting and reconnecting states.
        val cause = (error as? UnexpectedException)?.cause

        val disconnected = cameraDisconnected.value
        // A connection is needed if the camera is flagged as disconnected, the session is
        // finishing, or the download failed while connecting or reconnecting.
        val needsConnect = disconnected
                || imageRequest.isFinishing
                || error == ConnectingState
                || error == ReconnectingState

        // The action is rebuilt whenever a key changes, for example when needsConnect turns from
        // false to true.
        val onRetryClick = remember(
            needsConnect, imageRequest, imageLoader, retryCount, cameraDisconnected
        ) {
            ThumbnailLoadAction(needsConnect, imageRequest, imageLoader, retryCount, cameraDisconnected)
        }

        // failed to load
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onRetryClick)
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = when {
                    needsConnect -> "相机连接需要恢复\n请重新连接"
                    cause is BusyException -> "相机暂忙\n稍后点击重试"
                    cause is PtpException -> "缩略图无法显示\n点击重试"
                    else -> "加载失败\n点击重试"
                },
                color = Color.DarkGray,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

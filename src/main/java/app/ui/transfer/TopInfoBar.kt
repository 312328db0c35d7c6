/*
 * Lays out a stateless header for the transfer screen in up to three stacked pieces: a toolbar of
 * fixed-size icon cards around a stretching network-status card, a row holding the camera-status
 * card and an optional storage selector, and an optional indicator strip. All data arrives through
 * parameters, and every tap is forwarded to a caller-supplied callback, so the caller owns the
 * state and recomposes this with new values. Which cards appear depends on whether a retry
 * callback is given, whether the storage list is empty, the camera vendor and the mode string.
 * Fixed 36dp squares take their width first, and weighted cards split whatever remains.
 */
package app.ui.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.StorageInfo
import app.ui.transfer.TopInfoBarContent
import app.ui.transfer.TopInfoBarStatus
import app.ui.transfer.StorageSelectorHeader

/**
 * Top info bar: a toolbar row with the network status card, and a row with the camera status
 * and the storage selector.
 */
@Composable
fun TopInfoBar(
    name: String?,
    photoCount: Int,
    cameraInfo: CameraInfo?,
    cameraStatus: String,
    modifier: Modifier = Modifier,
    photoTestUnavailable: Boolean = false,
    partialAlbumsUnread: Boolean = false,
    connected: Boolean,
    pingMillis: Long?,
    albumId: String?,
    mode: String? = null,
    storageList: List<StorageInfo> = emptyList(),
    selectedStorageIds: Set<String> = emptySet(),
    showProgress: Boolean = false,
    highlighted: Boolean = false,
    onBackClick: () -> Unit,
    onClearCacheClick: () -> Unit = {},
    onFtpClick: () -> Unit,
    onImportClick: () -> Unit,
    onStorageSelect: () -> Unit = {},
    onNetworkInfoClick: () -> Unit,
    onPartialAlbumsClick: (() -> Unit)? = null,
    onRetryClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Toolbar row: items sit 4dp apart and are vertically centred, with 3dp left below before
        // the next row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each icon card applies clickable before size, so the tap area is exactly the 36dp
            // square; the back card always uses the same orange fill.
            Card(
                modifier = Modifier.clickable { onBackClick() }.size(36.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFCC6600))
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回选择", tint = Color.White)
                }
            }
            // The FTP card turns green when highlighted is true and grey otherwise, so it also
            // serves as a status cue.
            Card(
                modifier = Modifier.clickable { onFtpClick() }.size(36.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (highlighted) Color(0xFF4CAF50) else Color(0xFF9E9E9E)
                )
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Share, contentDescription = "FTP 上传管理", tint = Color.White)
                }
            }
            Card(
                modifier = Modifier.clickable { onImportClick() }.size(36.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF2196F3))
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Add, contentDescription = "导入文件", tint = Color.White)
                }
            }
            // The retry card appears only when a retry callback is passed; with the default null,
            // the toolbar has one fewer square.
            if (onRetryClick != null) {
                Card(
                    modifier = Modifier.clickable { onRetryClick() }.size(36.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF2196F3))
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Refresh, contentDescription = "重试传输", tint = Color.White)
                    }
                }
            }

            // This is the only weighted card in the toolbar, so it takes all the width left after
            // the 36dp squares and the gaps; a tap anywhere on it calls onNetworkInfoClick.
            Card(
                modifier = Modifier.weight(1f).clickable(onClick = onNetworkInfoClick),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF8B4513))
            ) {
                // The result of TopInfoBarStatus is invoked with the card's content scope as
                // receiver, which emits the count, album id, connection flag and ping inside this
                // card.
                TopInfoBarStatus(
                    photoCount = photoCount,
                    albumId = albumId,
                    connected = connected,
                    pingMillis = pingMillis,
                )(this)
            }
            Card(
                modifier = Modifier.clickable { onClearCacheClick() }.size(36.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFF6B6B))
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Delete, contentDescription = null, tint = Color.White)
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val showStorageSelector = storageList.isNotEmpty() && cameraInfo?.vendor != CameraBrand.SONY
            // The camera-status card is tappable only when partial albums are unread and a
            // callback exists; both branches keep weight 1f and a 28dp height, so the card's size
            // never changes with that state.
            val partialAlbumsModifier = if (partialAlbumsUnread && onPartialAlbumsClick != null) {
                Modifier.weight(1f).height(28.dp).clickable { onPartialAlbumsClick() }
            } else {
                Modifier.weight(1f).height(28.dp)
            }
            Card(
                modifier = partialAlbumsModifier,
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFA940))
            ) {
                TopInfoBarContent(
                    connection = cameraInfo,
                    cameraStatus = cameraStatus,
                    photoTestUnavailable = photoTestUnavailable,
                    partialAlbumsUnread = partialAlbumsUnread,
                )
            }
            // The storage selector needs a non-empty list and a vendor other than SONY. A null
            // cameraInfo gives a null vendor, which is not SONY, so two storages with no camera
            // info still show it. When it is shown, its weight splits the row evenly with the
            // status card.
            if (storageList.isNotEmpty() && cameraInfo?.vendor != CameraBrand.SONY) {
                Card(
                    modifier = Modifier.weight(1f).clickable(onClick = onStorageSelect),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFB74D)),
                ) {
                    // Shows the selected storage ids against the full list, with progress while
                    // showProgress is true; tapping the card calls onStorageSelect.
                    StorageSelectorHeader(
                        selectedKeys = selectedStorageIds,
                        storages = storageList,
                        showProgress = showProgress,
                    )
                }
            }
        }

        // Adds an empty full-width green strip only when mode is exactly "sony_realtime" and the
        // vendor is SONY; a null cameraInfo never matches, so the strip stays hidden.
        if (mode == "sony_realtime" && cameraInfo?.vendor == CameraBrand.SONY) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 3.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF4CAF50)),
            ) { }
        }
    }
}

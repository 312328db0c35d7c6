/*
 * Builds the inside of one photo grid card as a ColumnScope lambda: a full-size Box with a Coil
 * thumbnail, overlaid by an upload-state badge, a rating chip, an "uploaded" label and a one-line
 * caption. Box children are drawn in order, so each overlay sits above the image. A thumbnail
 * version counter links the cache manager to the image request: each thumbnailChanges emission
 * increments it, and the incremented value produces a new request. The version and a failure flag
 * are also passed to PhotoInfo for the error slot. The camera connection is observed only so the
 * local-record flag is recomputed when the connected device changes.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.UsbCameraSession
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.transition.Transition
import app.ui.transfer.UploadStateBadgeThumb
import app.imageloader.TaskConfig
import app.imageloader.ImageLoaderProvider.obtainImageLoader as createImageLoader
import app.camera3.UploadQueueManager
import app.camera.cache.GridPhotoItem
import app.camera.cache.cameraKey
import app.camera.cache.cacheKey
import app.ui.identityKey
import androidx.compose.foundation.layout.BoxScope
import app.format.createLoadTask
import app.transfer3.PhotoCacheManager

// 照片卡片内容：缩略图、上传状态、星标、角标与底部说明
internal fun photoCardContent(
    cacheManager: PhotoCacheManager,
    cameraSession: UsbCameraSession,
    item: GridPhotoItem,
    uploadProgress: Map<String, Int>,
    uploadQueueManager: UploadQueueManager
): @Composable ColumnScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxSize()) {
        val context = LocalContext.current
        // The loader is rebuilt only when context, cacheManager or cameraSession changes, so
        // recompositions caused by progress updates reuse the same instance.
        val imageLoader = remember(context, cacheManager, cameraSession) {
            createImageLoader(context, cameraSession, cacheManager)
        }

        // A photo with upload records counts as uploaded.
        val uploaded = (uploadProgress[item.identityKey] ?: 0) > 0
        // Both values are read fresh on every composition. localRecord may be null; it then keys
        // the effect as null and makes both isLocalRecord and folderName absent.
        val rating = item.rating
        val localRecord = item.identity

        // 缩略图请求版本号，递增后重新请求缩略图
        val thumbnailVersion = remember(item.cacheKey()) { mutableIntStateOf(0) }
        // Both states are keyed by item.cacheKey(), so a card reused for another photo starts again
        // at version 0 and not failed.
        val loadFailed = remember(item.cacheKey()) { mutableStateOf(false) }

        // Restarts only when cacheManager, localRecord or the photo's cache key changes. Each emission bumps the version
        // and triggers a new request. Collection stops when the card leaves composition.
        LaunchedEffect(cacheManager, localRecord, item.cacheKey()) {
            // 缓存中的缩略图更新后重新加载
            cacheManager.thumbnailChanges(item).collect { thumbnailVersion.intValue++ }
        }

        // thumbnailVersion.intValue is read here as a key. When the LaunchedEffect bumps it from 0
        // to 1, a new ImageRequest is built, and SubcomposeAsyncImage loads again.
        val imageRequest = remember(
            item.cacheKey(),
            localRecord?.photoId,
            item.sizeBytes,
            cameraKey(item),
            item.downloadTime,
            thumbnailVersion.intValue
        ) {
            // The version is also passed into createLoadTask, so the rebuilt request carries
            // different data. NONE turns off Coil's crossfade, so a refreshed thumbnail replaces
            // the old one at once.
            ImageRequest.Builder(context)
                .data(createLoadTask(item, TaskConfig.Thumbnail, thumbnailVersion.intValue))
                .transitionFactory(Transition.Factory.NONE)
                .build()
        }

        // The error slot receives both mutable states, which lets PhotoInfo read or change the
        // version and failure flag. Crop fills the card and trims any overflow.
        SubcomposeAsyncImage(
            model = imageRequest,
            contentDescription = item.filename,
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            loading = { LoadingIndicatorContent(this, it) },
            error = { PhotoInfo(cameraSession, item, thumbnailVersion, loadFailed)(this, it) },
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
            filterQuality = DrawScope.DefaultFilterQuality
        )

        // 已上传的照片不再显示上传进度
        val progress = uploadProgress[item.identityKey]
        // Traced through the code: a progress entry of 40 sets uploaded to true, so the badge gets
        // null. A missing entry also gives null. An entry of 0 is passed through as 0.
        UploadStateBadgeThumb(item.identityKey, if (uploaded) null else progress, uploadQueueManager)

        // 左上角星标数量
        if (rating > 0) {
            // The padding before background leaves a 2dp outer margin, and the padding after it
            // insets the content. For example, a rating of 3 shows a star followed by "3".
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(2.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon uses the same gold tint as the count text, and its description string
                // is announced by accessibility services.
                Icon(
                    Icons.Default.Star,
                    "\u5df2\u6807\u661f",
                    Modifier.size(14.dp),
                    Color(0xFFFFD700)
                )
                Text(
                    text = rating.toString(),
                    color = Color(0xFFFFD700),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // This is drawn after the rating chip and before the caption, so any overlap is decided by
        // that order.
        UploadedBadge(uploaded)

        // The collected value is used only as a remember key below, starting from null until
        // connectionFlow emits.
        val connection = cameraSession.connectionFlow.collectAsState(null).value
        // 记录不属于当前设备时标注为本地记录
        val isLocalRecord = remember(connection, localRecord) {
            // A null record gives false. Otherwise isMatch is checked against the session's card
            // manager, and the result is recomputed when the connection changes.
            localRecord != null && !cameraSession.cardManager.isMatch(localRecord)
        }

        // 记录路径的最后一级作为文件夹名
        val folderName = localRecord?.directoryPath?.let { path ->
            path.substringAfterLast('/').takeUnless { it.isBlank() }
        }

        // listOfNotNull drops absent parts. For example, path "/DCIM/100ABC" gives "IMG_1.JPG ·
        // 100ABC", while "/DCIM/" yields a blank segment and therefore no folder.
        PhotoCaption(
            listOfNotNull(
                item.filename,
                folderName,
                if (isLocalRecord) "\u672c\u5730\u8bb0\u5f55" else null
            ).joinToString(" \u00b7 ")
        )
    }
}

// 已上传的照片在右下角标注
@Composable
private fun BoxScope.UploadedBadge(uploaded: Boolean) {
    // When uploaded is false, nothing is composed.
    if (uploaded) {
        Text(
            text = "\u5df2\u4e0a\u4f20",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(2.dp)
                .background(Color(0xFF4CAF50), RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// 卡片底部的说明文字
@Composable
private fun BoxScope.PhotoCaption(text: String) {
    // The background is applied before the padding, so the shading covers the padding too.
    // maxLines = 1 keeps long captions to a single row.
    Text(
        text = text,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        maxLines = 1
    )
}

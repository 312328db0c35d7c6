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
import app.ui.transfer.PhotoUploadStateBadge
import app.imageloader.TaskConfig
import app.imageloader.ImageLoaderProvider.obtainImageLoader as createImageLoader
import app.camera3.UploadQueueManager
import app.camera.cache.GridPhotoItem
import app.camera.cache.cameraPhotoKey
import app.camera.cache.itemKey
import x5.uploadKey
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
        // The loader is kept across recompositions and rebuilt only when the context, cache or
        // session changes.
        val imageLoader = remember(context, cacheManager, cameraSession) {
            createImageLoader(context, cameraSession, cacheManager)
        }

        val uploaded = item.uploaded
        val rating = item.rating
        val localRecord = item.localRecord

        // 缩略图请求版本号，递增后重新请求缩略图
        val thumbnailVersion = remember(itemKey(item)) { mutableIntStateOf(0) }
        // Both states are keyed by itemKey(item), so a card reused for another photo starts again
        // at version 0 and not failed.
        val loadFailed = remember(itemKey(item)) { mutableStateOf(false) }

        // Restarts only when cacheManager or localRecord changes. Each emission bumps the version
        // and triggers a new request. Collection stops when the card leaves composition.
        LaunchedEffect(cacheManager, localRecord) {
            // 缓存中的缩略图更新后重新加载
            cacheManager.thumbnailChanges(item).collect { thumbnailVersion.intValue++ }
        }

        // Every key change builds a new request. The version is also passed into the model, so
        // each bump from thumbnailChanges gives the loader a different model for the same photo.
        val imageRequest = remember(
            itemKey(item),
            localRecord?.recordId,
            item.fileSize,
            cameraPhotoKey(item),
            item.lastModified,
            thumbnailVersion.intValue
        ) {
            ImageRequest.Builder(context)
                .data(createLoadTask(item, TaskConfig.Thumbnail, thumbnailVersion.intValue))
                .transitionFactory(Transition.Factory.NONE)
                .build()
        }

        SubcomposeAsyncImage(
            model = imageRequest,
            contentDescription = item.name,
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            loading = { LoadingIndicatorContent(this, it) },
            error = { PhotoInfo(cameraSession, item, thumbnailVersion, loadFailed)(this, it) },
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
            filterQuality = DrawScope.DefaultFilterQuality
        )

        // 已上传的照片不再显示上传进度
        val progress = uploadProgress[uploadKey(item)]
        PhotoUploadStateBadge(uploadKey(item), if (uploaded) null else progress, uploadQueueManager)

        // 左上角星标数量
        if (rating > 0) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(2.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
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

        UploadedBadge(uploaded)

        // Reading the flow recomposes the card on every connection change. The value is used only
        // as a remember key, so matchesIdentity runs again after a reconnect.
        val connection = cameraSession.connectionFlow.collectAsState().value
        // 记录不属于当前设备时标注为本地记录
        val isLocalRecord = remember(connection, localRecord) {
            // A card without a record is never marked as a local record.
            localRecord != null && !cameraSession.matchesIdentity(localRecord)
        }

        // 记录路径的最后一级作为文件夹名
        val folderName = localRecord?.path?.let { path ->
            path.substringAfterLast('/').takeUnless { it.isBlank() }
        }

        // Null parts are dropped before joining. For example, name "IMG_1.JPG" with folder "100"
        // gives "IMG_1.JPG · 100". A path ending in '/' gives a blank last segment, which is left
        // out.
        PhotoCaption(
            listOfNotNull(
                item.name,
                folderName,
                if (isLocalRecord) "\u672c\u5730\u8bb0\u5f55" else null
            ).joinToString(" \u00b7 ")
        )
    }
}

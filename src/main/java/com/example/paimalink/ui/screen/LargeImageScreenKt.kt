/*
 * Renders a full-screen, swipeable photo viewer. LargeImageScreen hosts a HorizontalPager of
 * GalleryZoomPage entries, and each page shows a thumbnail first, then fades in a zoomable full
 * image once it has loaded. buildImageRequest picks the full image source: in-memory photo data
 * first, then a cached file found by resolveCacheFile, then a camera load task. Each page reports
 * its load status to onSelect as a PhotoSyncState. The screen keeps the last state of every page
 * and forwards only the current page's state. When the pager settles, the screen reports the shown
 * photo and preloads its full image, while LargeImageInfoOverlay shows position, name, size,
 * dimensions and an EXIF action.
 */
@file:JvmName("LargeImageScreenKt")

package com.example.paimalink.ui.screen

import android.content.Context
import android.graphics.BitmapFactory
import android.text.format.Formatter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.transfer3.PhotoCacheManager
import app.camera.CameraBrand
import app.camera.UsbCameraSession
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.transition.Transition
import com.github.panpf.zoomimage.CoilZoomAsyncImage
import app.ui.transfer.ExifInfoDialog
import app.ui.transfer.UploadStateBadgeLarge
import app.format.createLoadTask
import app.imageloader.TaskConfig
import app.imageloader.ImageLoaderProvider.obtainImageLoader as createImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.camera.cache.cacheKey
import app.ui.identityKey
import app.camera3.PhotoUploadManager
import app.camera3.UploadQueueManager
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Draws nothing when visible is false, otherwise a semi-transparent card centred over the whole
 * area. It takes the BoxScope as a parameter, so the caller passes its own Box receiver.
 */
@Composable
fun DoNotPrintBadgeLarge(scope: BoxScope, visible: Boolean) {
    if (!visible) return
    scope.apply {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF666666).copy(alpha = 0.86f)),
            ) {
                Text("禁止打印")
            }
        }
    }
}

/**
 * One pager page. It builds the full image request off the main thread and keeps load, failure and
 * retry state that resets whenever pageKey changes. It reports PhotoSyncState changes through
 * onSelect, deduplicated, and most reports happen only while the page is selected. columns is
 * passed straight to buildImageRequest as the decode size.
 */
@Composable
fun GalleryZoomPage(
    item: GridPhotoItem,
    index: Int,
    total: Int,
    selected: Boolean,
    columns: Int,
    progress: Int?,
    uploadQueue: UploadQueueManager?,
    photoCacheManager: PhotoCacheManager,
    cameraSession: UsbCameraSession,
    onSelect: (PhotoSyncState) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The same name resolveCacheFile builds for items without an identity; the overlay also uses
    // it for the size lookup and for reading EXIF.
    val savedName = "${item.cacheKey()}.jpg"
    val mediaKey = item.identityKey
    val identity = item.identity
    // Identity key plus content version, with 0 when there is no identity. For example, key "abc"
    // at version 3 gives "abc:3". A new value resets cacheRevision to 0 and restarts the revision
    // collector below.
    val reloadKey = "$mediaKey:${identity?.contentVersion ?: 0L}"
    var cacheRevision by remember(reloadKey) { mutableStateOf(0) }
    LaunchedEffect(photoCacheManager, reloadKey, savedName) {
        // Each emitted revision of the saved file replaces cacheRevision, so pageKey changes and
        // all per-page load state is rebuilt.
        photoCacheManager.observeRevision(savedName).collect { cacheRevision = it }
    }

    val imageKey = item.largeImageKey()
    // A new cached copy of the photo yields a new page key, which resets all load state below
    val pageKey = imageKey to cacheRevision
    // The image callbacks capture the pageKey of the composition that created them. Comparing it
    // with this always-current value drops results from a load that a newer key has already
    // replaced.
    val latestPageKey by rememberUpdatedState(pageKey)
    val imageLoader = remember(context, photoCacheManager, cameraSession) {
        createImageLoader(context, cameraSession, photoCacheManager)
    }
    // Keyed on imageKey only, so a cache revision alone keeps the same thumbnail request. With no
    // transition, the thumbnail appears without a crossfade.
    val thumbnailRequest = remember(imageKey) {
        ImageRequest.Builder(context)
            .data(createLoadTask(item, TaskConfig.Thumbnail, 0))
            .transitionFactory(Transition.Factory.NONE)
            .build()
    }
    var fullImageModel by remember(pageKey) { mutableStateOf<ImageRequest?>(null) }
    var loadingFull by remember(pageKey) { mutableStateOf(false) }
    var loadFailed by remember(pageKey) { mutableStateOf(false) }
    var errorMessage by remember(pageKey) { mutableStateOf<String?>(null) }
    var retryCount by remember(pageKey) { mutableStateOf(0) }
    var loadStartedAt by remember(pageKey) { mutableStateOf(0L) }
    // A plain one-element array rather than Compose state, so recording the last reported value
    // never triggers recomposition.
    val lastSyncState = remember(pageKey) { arrayOf<PhotoSyncState?>(null) }

    // Forwards to onSelect only when the value differs from the last one sent for this pageKey.
    // Repeated loading or success callbacks therefore reach the caller once.
    fun updateUriIfChanged(value: PhotoSyncState) {
        if (lastSyncState[0] != value) {
            lastSyncState[0] = value
            onSelect(value)
        }
    }

    // When a failed page loses selection, its failure, request and retry count are cleared.
    // Because selected is also a key of the load effect, that effect reruns with a null model and
    // builds a fresh request.
    LaunchedEffect(selected, pageKey) {
        if (!selected && loadFailed) {
            loadFailed = false
            fullImageModel = null
            retryCount = 0
        }
    }

    // Reruns on any key change but returns early when a request already exists, so selection or
    // retry changes rebuild only after the model has been cleared. The request is built on IO
    // because resolveCacheFile searches the cache on disk.
    LaunchedEffect(pageKey, selected, columns, retryCount) {
        if (fullImageModel != null) return@LaunchedEffect
        val request = withContext(Dispatchers.IO) {
            buildImageRequest(context, item, photoCacheManager.resolveCacheFile(item), columns)
        }
        // A null request means no source exists at all; only the selected page turns that into a
        // visible failure and a reported error state.
        if (request != null) {
            fullImageModel = request
        } else if (selected) {
            loadFailed = true
            updateUriIfChanged(PhotoSyncState(hasError = true))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Also reset per pageKey, so a new cache revision hides the full image again and brings
        // the thumbnail back until the reload finishes.
        var fullLoaded by remember(pageKey) { mutableStateOf(false) }
        var animateDissolve by remember(pageKey) { mutableStateOf(true) }
        // Alpha runs from 0 to 1 over a 200 ms tween when animateDissolve is true, and jumps at
        // once via snap otherwise.
        val fullAlpha by animateFloatAsState(
            targetValue = if (fullLoaded) 1f else 0f,
            animationSpec = if (animateDissolve) tween(200) else snap(),
            label = "fullImageDissolve",
        )
        // The thumbnail stays until the full image has faded in completely
        val showThumbnail by remember { derivedStateOf { fullAlpha < 1f } }
        if (showThumbnail) {
            AsyncImage(
                model = thumbnailRequest,
                contentDescription = "照片预览（缩略图）",
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        val model = fullImageModel
        if (model != null) {
            // Re-keying on pageKey and retryCount recreates the zoomable image, so a retry or a
            // new revision discards zoom state and starts a fresh load.
            key(pageKey, retryCount) {
                CoilZoomAsyncImage(
                    model = model,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = fullAlpha },
                    onLoading = {
                        if (latestPageKey == pageKey) {
                            loadingFull = true
                            loadFailed = false
                            errorMessage = null
                            // A non-zero start time tells onSuccess that a load was seen, which
                            // selects the fade instead of the snap.
                            loadStartedAt = System.currentTimeMillis()
                            if (selected) updateUriIfChanged(PhotoSyncState(isLoading = true))
                        }
                    },
                    onSuccess = {
                        if (latestPageKey == pageKey) {
                            loadingFull = false
                            loadFailed = false
                            // Fade in only when a load was actually observed, otherwise show at once
                            animateDissolve = loadStartedAt > 0L
                            fullLoaded = true
                            if (selected) updateUriIfChanged(PhotoSyncState())
                        }
                    },
                    onError = { error ->
                        if (latestPageKey == pageKey) {
                            loadingFull = false
                            loadFailed = true
                            // The throwable message can be null; the failure overlay then falls
                            // back to its default text.
                            errorMessage = error.result.throwable.message
                            if (selected) updateUriIfChanged(PhotoSyncState(hasError = true))
                        }
                    },
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Loading takes precedence, so the failure overlay appears only on the selected page and
        // only once loading has stopped.
        if (selected && loadingFull) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 96.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.56f)),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(12.dp)
                            .size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
        } else if (selected && loadFailed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.34f))
                    .clickable {
                        loadFailed = false
                        errorMessage = null
                        fullImageModel = null
                        retryCount++
                    },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = errorMessage ?: "照片加载失败",
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "点击重试",
                        modifier = Modifier.padding(top = 10.dp),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Overlay and badges appear on the selected page only. The original counts as available
        // while a request exists and the last load has not failed.
        if (selected) {
            LargeImageInfoOverlay(
                item = item,
                index = index,
                total = total,
                savedName = savedName,
                photoCacheManager = photoCacheManager,
                cameraSession = cameraSession,
                scope = coroutineScope,
                originalAvailable = fullImageModel != null && !loadFailed,
                originalLoaded = fullLoaded,
            )
            if (uploadQueue != null) UploadStateBadgeLarge(item.identityKey, progress, uploadQueue)
            DoNotPrintBadgeLarge(this, item.doNotPrint)
        }
    }
}

/**
 * Bottom info card whose header tap toggles the detail lines. The header shows a 1-based position
 * and the file name; below it come file size, pixel dimensions and an EXIF link.
 */
@Composable
fun LargeImageInfoOverlay(
    item: GridPhotoItem,
    index: Int,
    total: Int,
    savedName: String,
    photoCacheManager: PhotoCacheManager,
    cameraSession: UsbCameraSession,
    scope: CoroutineScope,
    originalAvailable: Boolean,
    originalLoaded: Boolean,
) {
    val mediaKey = item.identityKey
    val identity = item.identity
    val reloadKey = "$mediaKey:${identity?.contentVersion ?: 0L}"
    // Collected as state so that a camera connect or disconnect recomposes the overlay and
    // re-evaluates cameraReachable.
    val connectedCameraId by cameraSession.cameraInfo.collectAsState()
    // Recomputed when the connected camera changes, since route state is read then. The photo's route is up
    // while its session (its identity's, else the one it was read in) is the live one.
    val cameraReachable = remember(connectedCameraId, identity) {
        cameraSession.isTransportAlive() && item.matchesSession(cameraSession.session?.generation ?: -1L)
    }
    // Starts from the item's own size and resets when reloadKey changes; a later lookup may fill
    // it in.
    var sizeBytes by remember(reloadKey) { mutableStateOf(item.sizeBytes) }
    var detailText by remember(reloadKey) { mutableStateOf("") }
    // The dialog, EXIF data and expanded flag are not keyed, so they survive a reload of the same
    // page.
    var showExifDialog by remember { mutableStateOf(false) }
    var exifData by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var expanded by remember { mutableStateOf(true) }

    // inJustDecodeBounds reads only the header, so no pixels are decoded. The effect reruns when
    // originalLoaded flips, so dimensions can appear once the full image is cached. A missing file
    // or non-positive bounds give empty text, which hides the line; a 6000 by 4000 image shows
    // "6000 × 4000".
    LaunchedEffect(reloadKey, true, originalLoaded) {
        detailText = withContext(Dispatchers.IO) {
            val file = photoCacheManager.resolveCacheFile(item) ?: return@withContext ""
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, options)
            if (options.outWidth > 0 && options.outHeight > 0) "${options.outWidth} × ${options.outHeight}" else ""
        }
    }
    // The size is only looked up when the item itself does not carry one
    if (sizeBytes == 0L && item.filename.isNotEmpty()) {
        // This effect leaves composition once sizeBytes becomes positive, because the enclosing
        // condition turns false. A missing file yields 0, which leaves the state unchanged and the
        // size line hidden.
        LaunchedEffect(reloadKey, true, originalLoaded) {
            val size = withContext(Dispatchers.IO) {
                photoCacheManager.findSavedFile(savedName, item.sizeBytes)?.length() ?: 0L
            }
            if (size > 0L) sizeBytes = size
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 12.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.7f)),
        ) {
            val context = LocalContext.current
            Column(
                modifier = Modifier
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    text = "${index + 1} / $total  ${item.filename}",
                    color = Color.White,
                    fontSize = 13.sp,
                )
                if (expanded) {
                    if (sizeBytes > 0L) {
                        Text(
                            text = Formatter.formatFileSize(context, sizeBytes),
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                        )
                    }
                    if (detailText.isNotEmpty()) {
                        Text(
                            text = detailText,
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                        )
                    }
                    // The EXIF link needs both a usable original request and a reachable camera
                    // route for the photo.
                    if (originalAvailable && cameraReachable) {
                        Text(
                            text = "EXIF",
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .clickable {
                                    // The dialog opens only after the IO read completes. exifData
                                    // keeps the last read until the next tap replaces it.
                                    scope.launch {
                                        exifData = withContext(Dispatchers.IO) { photoCacheManager.readExif(savedName) }
                                        showExifDialog = true
                                    }
                                },
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }

    if (showExifDialog) {
        ExifInfoDialog(exifData, { showExifDialog = false })
    }
}

/**
 * Hosts the pager and derives the decode size once per quality setting. It tracks per-page sync
 * state and, on each settled page, reports the photo and its cached file through onPhotoChanged
 * and onSyncStateChanged.
 */
@Composable
fun LargeImageScreen(
    pagerState: PagerState,
    photos: List<GridPhotoItem>,
    previewQuality: String,
    initialPage: Int,
    photoCacheManager: PhotoCacheManager,
    cameraService: UsbCameraSession,
    uploadManager: PhotoUploadManager,
    uploadQueue: UploadQueueManager?,
    scope: CoroutineScope,
    cameraController: CameraBrand?,
    onPhotoChanged: (Int, GridPhotoItem, File?) -> Unit,
    onSyncStateChanged: (PhotoSyncState?) -> Unit,
) {
    val context = LocalContext.current
    // Longest decoded edge: the quality preset capped by the screen, but never below 1024 px
    val maxImageSize = remember(previewQuality) {
        val displayMetrics = context.resources.displayMetrics
        val screenMax = max(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val qualityMax = if (previewQuality == "high") 2560 else if (previewQuality == "low") 1024 else 1536
        min(qualityMax, screenMax).coerceAtLeast(1024)
    }
    val imageLoader = remember(context, photoCacheManager, cameraService) {
        createImageLoader(context, cameraService, photoCacheManager)
    }
    // Starts as an empty map and is recomputed on IO when initialPage or the photo count changes.
    // Pages look up their progress by identityKey.
    val uploadProgress by produceState(emptyMap<String, Int>(), initialPage, photos.size) {
        value = withContext(Dispatchers.IO) { uploadManager.countUploadedPerPhoto(photos) }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    // These let the long-lived settled-page collector see the newest list and callbacks without
    // restarting when they change.
    val latestPhotos by rememberUpdatedState(photos)
    val latestOnPhotoChanged by rememberUpdatedState(onPhotoChanged)
    val latestOnSyncStateChanged by rememberUpdatedState(onSyncStateChanged)
    // Holds the last PhotoSyncState reported by each page, indexed by page number. A settled page
    // with no report yields whatever this returns for that index.
    val pageStates = remember { PageSyncStates() }
    // Keyed on pagerState alone, so a single collector runs for the screen's lifetime.
    LaunchedEffect(pagerState) {
        // Emits the settled page at start and each time the pager comes to rest on another page.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            val item = latestPhotos.getOrNull(page) ?: return@collect
            val savedFile = photoCacheManager.resolveCacheFile(item)
            latestOnPhotoChanged(page, item, savedFile)
            latestOnSyncStateChanged(pageStates[page])
            // Warm the image loader with the full image of the page now shown
            scope.launch {
                // Preloads through the shared loader using the same decode size the page uses. A
                // null request, meaning the photo has no source, enqueues nothing.
                buildImageRequest(context, item, savedFile, maxImageSize)?.let { imageLoader.enqueue(it) }
            }
        }
    }
    // One extra page is kept on each side of the viewport. Keys by identityKey keep a page's
    // remembered state with its photo when the list changes. selected follows currentPage, which
    // can change mid-swipe, while reporting above follows settledPage.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
        key = { page -> photos[page].identityKey },
    ) { page ->
        val item = photos[page]
        GalleryZoomPage(
            item = item,
            index = page,
            total = photos.size,
            selected = pagerState.currentPage == page,
            columns = maxImageSize,
            progress = uploadProgress[item.identityKey],
            uploadQueue = uploadQueue,
            photoCacheManager = photoCacheManager,
            cameraSession = cameraService,
            onSelect = { syncState ->
                pageStates[page] = syncState
                if (pagerState.currentPage == page) latestOnSyncStateChanged(syncState)
            },
        )
    }
}

/**
 * Source precedence: in-memory photoData, then the saved file, then a full-size load task when the
 * item has a positive object handle or a Canon original source. Otherwise it returns null. size
 * bounds the decoded dimensions to imageSize, and no transition is applied.
 */
fun buildImageRequest(context: Context, item: GridPhotoItem, savedFile: File?, imageSize: Int): ImageRequest? {
    val model: Any = item.photoData ?: savedFile
        ?: if (item.objectHandle > 0L || item.canonOriginalSource != null) {
            createLoadTask(item, TaskConfig.Full, 0)
        } else {
            return null
        }
    return ImageRequest.Builder(context)
        .data(model)
        .size(imageSize)
        .allowHardware(true)
        .transitionFactory(Transition.Factory.NONE)
        .build()
}

/**
 * Items with an identity are looked up by that identity alone. Others use the cacheKey-based jpg
 * name plus an expected size, taken from the Canon source's cached owner when present and
 * otherwise from the item.
 */
fun PhotoCacheManager.resolveCacheFile(item: GridPhotoItem): File? {
    val identity = item.identity
    if (identity != null) {
        return findCachedFile(identity)
    }
    val savedName = "${item.cacheKey()}.jpg"
    val size = item.canonOriginalSource?.cachedOwner?.size ?: item.sizeBytes
    return findSavedFile(savedName, size)
}

/** Writes an EXIF shot time into the cached photo's metadata; false when the entry has none or the write fails. */
fun PhotoCacheManager.updateShotTime(cacheKey: String, shotTime: Long): Boolean {
    val metadata = getMetadata(cacheKey) ?: return false
    // copy keeps every other metadata field and replaces only captureDate before writing back
    // under the same key.
    return writeMetadata(cacheKey, metadata.copy(captureDate = shotTime))
}

/**
 * Changing any of these five values gives a new key. That means a new thumbnail request and a new
 * pageKey, which resets all load state on the page.
 */
fun GridPhotoItem.largeImageKey(): LargeImageKey =
    LargeImageKey(identityKey, identity?.contentVersion, sourceGeneration, canonOriginalSource, downloadTime)

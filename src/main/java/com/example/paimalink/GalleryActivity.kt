package com.example.paimalink

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.camera3.DoneResult
import app.camera3.NotBoundResult
import app.camera3.PhoneDeleteChunkResult
import app.camera3.PhoneDownloadUrlResult
import app.camera3.PhoneGalleryManager
import app.camera3.PhoneGalleryPhoto
import app.camera3.PhoneGalleryPhotoPage
import app.network.NetworkHolder
import app.photo.util.DataSuccess
import app.photo.util.ParseError
import app.transfer3.GalleryContent
import app.ui.transfer.UiActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import transfer.CloudScreenState
import java.io.File

/**
 * The cloud album of the bound account: its galleries, the photos of one gallery (download, delete) and the
 * way to the transfer screen with that gallery as the cloud destination.
 */
class GalleryActivity : ComponentActivity() {

    val galleryManager by lazy { PhoneGalleryManager(this) }

    /** The screens shown, the current one last. */
    val screens: MutableState<List<CloudScreenState>> = mutableStateOf(listOf(CloudScreenState.Galleries))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GalleryContent(this, 1).invoke(currentComposer, 0) }
    }

    @Composable
    fun CloudGalleryHost() {
        val holder = rememberSaveableStateHolder()
        val stack by screens
        BackHandler(stack.size > 1) { UiActionHandler(this, holder, screens, 6).invoke() }
        val screen = stack.last()
        holder.SaveableStateProvider(screen.key) {
            app.transfer3.CloudGalleryHost(this, screen, screens, holder).invoke(currentComposer, 0)
        }
    }

    @Composable
    fun CloudScreenContent(screen: CloudScreenState, onBack: () -> Unit, onBindingInvalid: () -> Unit) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row {
                TextButton(onClick = onBack) { Text("返回") }
                Text(if (screen is CloudScreenState.Photos) screen.name else "云端相册", Modifier.padding(12.dp))
            }
            when (screen) {
                CloudScreenState.Galleries -> GalleryList(onBindingInvalid)
                is CloudScreenState.Photos -> PhotoList(screen, onBindingInvalid)
            }
        }
    }

    @Composable
    private fun GalleryList(onBindingInvalid: () -> Unit) {
        val galleries by galleryManager.bindState.collectAsState()
        val message = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            val result = galleryManager.refreshGallery()
            if (result is ParseError && result.code == 401) onBindingInvalid()
            message.value = when {
                result !is DataSuccess -> "加载相册失败"
                result.data.items.isEmpty() -> "当前账号下还没有相册"
                else -> null
            }
        }
        message.value?.let { Text(it) }
        LazyColumn {
            items(galleries) { gallery ->
                Text(
                    "${gallery.name} (${gallery.photoCount})",
                    Modifier.fillMaxWidth().clickable {
                        screens.value = screens.value + CloudScreenState.Photos(gallery.id, gallery.name, gallery.forwarding)
                    }.padding(vertical = 12.dp)
                )
            }
        }
    }

    @Composable
    private fun PhotoList(screen: CloudScreenState.Photos, onBindingInvalid: () -> Unit) {
        val scope = rememberCoroutineScope()
        val photos = remember { mutableStateOf<List<PhoneGalleryPhoto>>(emptyList()) }
        val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
        val reload = remember { mutableStateOf(0) }
        LaunchedEffect(reload.value) {
            when (val result = galleryManager.repository.retryWithRefresh { galleryManager.apiService.getPhoneGalleryPhotos(screen.galleryId, null, 200) }) {
                NotBoundResult -> onBindingInvalid()
                is DoneResult -> if (result.response.code() == 401) onBindingInvalid() else {
                    photos.value = (result.response.body() as PhoneGalleryPhotoPage?)?.items.orEmpty()
                    selected.value = selected.value.intersect(photos.value.map { it.id }.toSet())
                }
                else -> toast("加载照片失败")
            }
        }
        Row {
            TextButton(onClick = { openTransfer(screen) }) { Text("上传") }
            TextButton(enabled = selected.value.isNotEmpty(), onClick = {
                scope.launch { download(screen.galleryId, selected.value.toList(), onBindingInvalid) }
            }) { Text("下载") }
            TextButton(enabled = selected.value.isNotEmpty(), onClick = {
                scope.launch {
                    when (val result = galleryManager.deleteAll(screen.galleryId, selected.value.toList())) {
                        is PhoneDeleteChunkResult.Success -> toast("已删除 ${result.deletedIds.size} 张" + if (result.failedCount > 0) "，失败 ${result.failedCount} 张" else "")
                        PhoneDeleteChunkResult.NoBinding -> onBindingInvalid()
                        PhoneDeleteChunkResult.Forbidden -> toast("没有删除权限")
                        PhoneDeleteChunkResult.NotFound -> toast("相册已不存在")
                        is PhoneDeleteChunkResult.Failed -> toast(result.message)
                    }
                    reload.value++
                }
            }) { Text("删除") }
        }
        LazyColumn {
            items(photos.value) { photo ->
                Row(Modifier.fillMaxWidth().clickable { selected.value = selected.value.toggle(photo.id) }) {
                    Checkbox(checked = photo.id in selected.value, onCheckedChange = { selected.value = selected.value.toggle(photo.id) })
                    Text(photo.fileName, Modifier.padding(12.dp))
                }
            }
        }
    }

    private fun Set<String>.toggle(id: String) = if (id in this) this - id else this + id

    /** Fetches the photos' download addresses and saves each file under Pictures/cloud of the app's storage. */
    suspend fun download(galleryId: String, photoIds: List<String>, onBindingInvalid: () -> Unit) {
        when (val result = galleryManager.fetchDownloadUrls(galleryId, photoIds)) {
            is PhoneDownloadUrlResult.Success -> {
                val saved = withContext(Dispatchers.IO) {
                    val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir, "cloud").apply { mkdirs() }
                    val client = NetworkHolder.okHttpClient.value as OkHttpClient
                    result.items.count { item ->
                        runCatching {
                            client.newCall(Request.Builder().url(item.url).build()).execute().use { response ->
                                if (!response.isSuccessful) return@use false
                                File(dir, File(item.fileName.ifEmpty { item.photoId }).name).outputStream().use { response.body!!.byteStream().copyTo(it) }
                                true
                            }
                        }.getOrDefault(false)
                    }
                }
                toast("已下载 $saved/${photoIds.size} 张")
            }
            PhoneDownloadUrlResult.NoBinding -> onBindingInvalid()
            PhoneDownloadUrlResult.NotFound -> toast("照片已不存在")
            is PhoneDownloadUrlResult.Failed -> toast(result.message)
        }
    }

    /** Opens the transfer screen with this gallery as its cloud destination. */
    fun openTransfer(screen: CloudScreenState.Photos) {
        val intent = Intent(this, TransferActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("TRANSFER_DEST", "cloud")
            .putExtra("CLOUD_GALLERY_ID", screen.galleryId)
            .putExtra("CLOUD_GALLERY_NAME", screen.name)
        screen.forwarding?.let { intent.putExtra("CLOUD_FORWARDING", it) }
        startActivity(intent)
    }

    private fun toast(message: String) = runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }

    companion object {
        @JvmField
        val STABILITY_BITS = 0

        /** Leaves the current screen (dropping its saved state), or closes the album on its first screen. */
        @JvmStatic
        fun pop(activity: GalleryActivity, stateHolder: SaveableStateHolder, screenState: State<*>) {
            @Suppress("UNCHECKED_CAST")
            val state = screenState as MutableState<List<CloudScreenState>>
            val stack = state.value
            if (stack.size <= 1) {
                activity.finish()
                return
            }
            stateHolder.removeState(stack.last().key)
            state.value = stack.dropLast(1)
        }

        @JvmStatic
        fun handleBackPress(activity: GalleryActivity, stateHolder: SaveableStateHolder, screenState: State<*>) =
            pop(activity, stateHolder, screenState)
    }
}

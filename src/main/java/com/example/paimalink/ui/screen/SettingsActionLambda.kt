/*
 * A no-argument function object that runs one of several settings and screen actions, chosen by
 * kind. Four constructors fill the same five untyped slots in different orders. invoke casts each
 * slot back to the type its branch expects, so what a slot means depends entirely on kind. Most
 * branches only change Compose state or launch a coroutine and then return Unit. Kind 3 instead
 * returns a log message string about tile loading. Branches that launch work return before that
 * work finishes, so state set inside the coroutines changes later.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.unit.IntRect
import com.github.panpf.zoomimage.subsampling.internal.TileManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.example.paimalink.MainActivity
import com.example.paimalink.model.VersionCheckResponse
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import app.camera.cache.ServerConnectionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import android.widget.Toast
import app.photo.util.DataSuccess
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import app.camera3.PhoneGalleryManager
import app.camera3.UpdateManager
import app.photo.util.DiagnosticUtil
import app.camera.CoroutineTasks
import app.camera.TransferCoroutine
import app.transfer2.PhoneTransferClient

@Suppress("unused")
class SettingsActionLambda : Function0<Any?> {
    /**
     * owner, first, second, fourth and fifth are untyped slots, and each branch of invoke gives
     * them their meaning.
     */
    val owner: Any?
    val first: Any?
    val second: Any?
    val fourth: Any?
    val fifth: Any?
    val kind: Int

    /**
     * General constructor that requires MutableStates in first and second; the caller picks kind.
     */
    constructor(owner: Any?, first: MutableState<*>, second: MutableState<*>, fourth: Any?, fifth: Any?, kind: Int)
    {
        this.owner = owner
        this.first = first
        this.second = second
        this.fourth = fourth
        this.fifth = fifth
        this.kind = kind
    }

    /**
     * Every slot holds a MutableState and kind is fixed at 6, which reaches the else branch, where
     * owner and fourth are treated as text inputs.
     */
    constructor(first: MutableState<*>, second: MutableState<*>, owner: MutableState<*>, fourth: MutableState<*>, fifth: MutableState<*>)
    {
        this.owner = owner
        this.first = first
        this.second = second
        this.fourth = fourth
        this.fifth = fifth
        kind = 6
    }

    /**
     * Takes the same slots as the first constructor but with fourth and fifth placed before first
     * and second, and with no type limits; kind again comes from the caller.
     */
    constructor(owner: Any?, fourth: Any?, fifth: Any?, first: Any?, second: Any?, kind: Int)
    {
        this.kind = kind
        this.owner = owner
        this.fourth = fourth
        this.fifth = fifth
        this.first = first
        this.second = second
    }

    /**
     * Fixes kind at 1, the gallery refresh branch, and stores each argument in the slot that
     * branch reads.
     */
    constructor(scope: CoroutineScope, galleryManager: PhoneGalleryManager, context: Context, onDone: () -> Unit, accountManager: BindingAccountManager)
    {
        kind = 1
        owner = scope
        fourth = galleryManager
        first = context
        fifth = onDone
        second = accountManager
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val coroutineScope = owner as CoroutineScope
                val bindingManager = fourth as BindingManager
                val transferLauncher = fifth as () -> Unit
                val needsWifiPermission = first as MutableState<Boolean?>
                val showTransferSelection = second as MutableState<Boolean?>
                // A valid access token (renewed when expired) opens the transfer selection and
                // starts the transfer; without one the permission flag is raised instead.
                coroutineScope.launch {
                    // The refresh runs only when getValidAccessToken returns null, and it holds
                    // refreshMutex so two taps cannot refresh at the same time.
                    val token = bindingManager.getValidAccessToken()
                        ?: bindingManager.refreshMutex.withLock { bindingManager.refreshPhoneToken() }
                    if (token != null) {
                        // On success the permission flag is set back to false, so a value left by
                        // an earlier failed attempt does not remain.
                        needsWifiPermission.value = false
                        showTransferSelection.value = true
                        transferLauncher()
                    } else {
                        needsWifiPermission.value = true
                    }
                }
                return Unit
            }
            1 -> {
                val scope = owner as CoroutineScope
                val galleryManager = fourth as PhoneGalleryManager
                val context = first as Context
                val onDone = fifth as () -> Unit
                val accountManager = second as BindingAccountManager
                // Reloads the cloud galleries: on success the account name is looked up and onDone
                // runs; a failure shows a toast.
                scope.launch {
                    // Only a DataSuccess result counts as success; any other result shows the
                    // toast.
                    if (galleryManager.refreshGallery() is DataSuccess<*>) {
                        accountManager.resolveAccountName()
                        onDone()
                    } else {
                        Toast.makeText(context, "加载相册失败", Toast.LENGTH_SHORT).show()
                    }
                }
                return Unit
            }
            2 -> {
                val scope = owner as CoroutineScope
                val showUnbindDialog = first as MutableState<Boolean>
                val isUnbinding = second as MutableState<Boolean>
                val bindingManager = fourth as BindingManager
                val context = fifth as Context
                FileLogger.i("SettingsScreen", "用户确认解绑设备")
                // The dialog is closed and isUnbinding is raised synchronously, before the
                // coroutine starts. isUnbinding is also handed to TransferCoroutine.
                showUnbindDialog.value = false
                // 执行解绑操作
                isUnbinding.value = true
                // The TransferCoroutine is invoked directly, with the launched coroutine as its
                // scope.
                scope.launch { TransferCoroutine(5, bindingManager, context, isUnbinding)(this) }
                return Unit
            }
            3 -> {
                // Kind 3 only builds text: caller names the call site, and the rects and tile
                // manager fields are formatted into one message that is returned instead of Unit.
                val caller = owner as String
                val oldRect = fourth as IntRect
                val newRect = fifth as IntRect
                val tileManager = first as TileManager
                val visibleRect = second as IntRect
                return (("TileManager. refreshTiles:" + caller) + ". interrupted, imageLoadRect is empty." +
                    " imageLoadRect=" + oldRect + " -> " + newRect +
                    ", imageSize=" + tileManager.imageSize +
                    ", contentSize=" + tileManager.contentSize +
                    ", preferredTileSize=" + tileManager.preferredTileSize +
                    ", contentVisibleRect=" + visibleRect + ", '" + tileManager.imageKey + '\'')
            }
            4 -> {
                val activity = owner as MainActivity
                val wifiInfo = first as MutableState<ServerConnectionCache?>
                val showTransferModeDialog = second as MutableState<Boolean?>
                val uploadMode = fourth as MutableState<UploadTransport?>
                val connection = fifth as MutableState<Boolean?>
                FileLogger.i(activity.logTag, "传输到电脑按钮被点击")
                // Transfer mode is switched on before the cache lookup, whatever the lookup finds.
                activity.setTransferMode(true)
                // 检查是否有已保存的连接信息
                val cache = activity.connectionCacheManager!!
                // returnVal stays null unless a cached entry is found, recently verified and
                // usable on the current network.
                var returnVal: ServerConnectionCache? = null
                val appContext = cache.context
                try {
                    val cached = (cache.prefs as SharedPreferences).getString("cached_connection", null)
                    // A missing string and an empty string both mean no cache, and nothing is
                    // cleared.
                    if (cached == null || cached.isEmpty()) {
                        FileLogger.i("ServerConnectionCacheManager", "缓存不存在")
                    } else {
                        val parsed = (cache.gson as Gson).fromJson(
                            cached,
                            ServerConnectionCache::class.java
                        )
                        // isRecentlyVerified alone decides staleness; a stale entry is removed.
                        if (!parsed.isRecentlyVerified()) {
                            // 缓存已过期
                            FileLogger.i(
                                "ServerConnectionCacheManager",
                                "缓存已过期，清除缓存"
                            )
                            cache.clearCache()
                        } else {
                            // 检查缓存的IP是否仍可用，否则比对当前WiFi
                            if (parsed.isProtocolTwo() ||
                                PhoneTransferClient.isIpInCurrentNetwork(appContext, parsed.serverIp)
                            ) {
                                // 缓存的IP仍在同一WiFi网络中
                                returnVal = parsed.copy()
                            } else {
                                // This fallback runs when the cached IP is not on the current
                                // network: a matching SSID still accepts the entry.
                                val currentWifi = DiagnosticUtil.getWifiSsid(appContext)
                                if (!parsed.matchesSsid(currentWifi)) {
                                    // WiFi不匹配，但不清除缓存
                                    FileLogger.i(
                                        "ServerConnectionCacheManager",
                                        "WiFi不匹配。缓存WiFi: " + parsed.wifiSsid +
                                            ", 当前WiFi: " + currentWifi
                                    )
                                } else {
                                    FileLogger.i("ServerConnectionCacheManager", "找到有效缓存: WiFi=" + parsed.wifiSsid + ", IP=" + parsed.serverIp + ", 成功次数=" + parsed.successCount)
                                    (parsed).also {
                                        returnVal = parsed
                                    }
                                }
                            }
                        }
                    }
                } catch (e: com.google.gson.JsonSyntaxException) {
                    FileLogger.e(
                        "ServerConnectionCacheManager",
                        "缓存JSON解析失败: " + e.message
                    )
                    // Malformed JSON clears the cache, while any other exception is only logged
                    // and the cache stays as it is.
                    cache.clearCache()
                } catch (e: Exception) {
                    FileLogger.e("ServerConnectionCacheManager", "获取缓存失败: " + e.message, e)
                }
                // A usable cache leads to the transfer-mode dialog; otherwise PC transfer is
                // chosen and the connection flag is set at once.
                if (returnVal != null) {
                    // 有缓存信息
                    wifiInfo.value = returnVal
                    showTransferModeDialog.value = true
                } else {
                    // 无缓存信息
                    uploadMode.value = UploadTransport.PC_TRANSFER
                    connection.value = true
                }
                return Unit
            }
            5 -> {
                val activity = owner as MainActivity
                val versionCheckResult = first as State<VersionCheckResponse?>
                val showUpdateDialog = second as MutableState<Boolean?>
                val isCheckingUpdate = fourth as MutableState<Boolean>
                val updateManager = fifth as UpdateManager
                FileLogger.i(activity.logTag, "检查更新按钮被点击")
                // 如果已有检查结果，直接显示
                if (versionCheckResult.value != null) {
                    // 显示版本信息对话框
                    showUpdateDialog.value = true
                    // 如果已经在检查中，不重复操作
                } else if (!isCheckingUpdate.value) {
                    // 开始检查
                    isCheckingUpdate.value = true
                    // lifecycleScope ties the check to the activity's lifecycle. The read-only
                    // State from the first slot is cast to MutableState so checkUpdate can store
                    // its result.
                    activity.lifecycleScope.launch {
                        CoroutineTasks().checkUpdate(activity, updateManager, versionCheckResult as MutableState<VersionCheckResponse?>, showUpdateDialog as MutableState<Boolean>, isCheckingUpdate)
                    }
                }
                return Unit
            }
            else -> {
                // Kind 6 and any other kind not listed above end up here.
                val showDialog = first as State<Boolean>
                val isSubmitting = second as MutableState<Boolean?>
                val firstInput = owner as MutableState<String?>
                val secondInput = fourth as MutableState<String?>
                val result = fifth as MutableState<Any?>
                // 只有在对话框关闭时才重置状态
                if (!showDialog.value) {
                    // The inputs are reset to empty strings, not to null.
                    isSubmitting.value = false
                    firstInput.value = ""
                    secondInput.value = ""
                    result.value = null
                }
                return Unit
            }
        }
    }
}

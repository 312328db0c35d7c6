/*
 * Holds connection-stage state for the UI. It exposes a connection status that starts at INITIAL,
 * a permission flag that starts false, and a buffered channel of gallery events. Each mutable
 * source is private, and callers only read it through read-only views.
 */
package transfer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.camera3.PhoneGalleryManager
import app.camera3.sharedHttpClient
import app.state.ConnectionStates
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 连接阶段 ViewModel
 */
class ConnectionViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PhoneGalleryManager(application)

    // ✅ 连接状态
    private val connectionState = MutableStateFlow(ConnectionStates.of(ConnectionStatus.INITIAL))
    val connectionStateFlow = connectionState.asStateFlow()

    // 共享 HTTP 客户端（懒加载，首次访问时创建）
    private val client = sharedHttpClient

    private val contentResolver = application.applicationContext.contentResolver

    private val hasPermissionFlow0 = MutableStateFlow(false)
    val hasPermissionFlow = hasPermissionFlow0.asStateFlow()



    // ✅ 仓库事件 Channel
    private val _eventChannel = Channel<PhoneGalleryManager.PhoneGalleryEvent>(Channel.BUFFERED)

    /**
     * receiveAsFlow gives each event to only one collector. Two collectors would split the events
     * between them instead of both seeing every one.
     */
    val eventChannel: Flow<PhoneGalleryManager.PhoneGalleryEvent> = _eventChannel.receiveAsFlow()


}

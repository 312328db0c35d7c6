package viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.camera3.BindingAccountManager
import app.camera3.PhoneGalleryManager
import com.example.paimalink.ui.screen.syncGallery
import kotlinx.coroutines.launch

/** 手机相册列表的 ViewModel：下拉刷新在 viewModelScope 中同步账号与相册。 */
class GalleryViewModel : ViewModel() {
    // 下拉刷新：绑定失效时清空列表，同步结束后回调 onDone
    fun refresh(manager: PhoneGalleryManager, context: Context, onDone: () -> Unit, accounts: BindingAccountManager) {
        viewModelScope.launch { syncGallery(manager, accounts, context, manager::reset, onDone) }
    }
}

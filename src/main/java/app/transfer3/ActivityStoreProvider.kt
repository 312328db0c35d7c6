/*
 * Supplies one activity dependency per call, chosen by mode: 0 gives the default factory, 1 the
 * ViewModel store, anything else the creation extras.
 */
package app.transfer3

import com.example.paimalink.GalleryActivity

// 为 ViewModel 提供所需的 Activity 依赖，mode 决定返回哪一项
class
ActivityStoreProvider(val activity: GalleryActivity, val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (mode) {
            0 -> activity.defaultViewModelProviderFactory
            1 -> activity.viewModelStore
            else -> activity.defaultViewModelCreationExtras
        }
    }
}

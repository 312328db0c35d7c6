/*
 * When invoked, shows a long toast asking the user to bind the phone again, then finishes the
 * given activity.
 */
package app.transfer3

import android.widget.Toast
import com.example.paimalink.GalleryActivity

class BindingInvalidHandler(val activity: GalleryActivity) : () -> Unit {
    /**
     * 方法作用：手机绑定失效时提示用户并关闭 Activity
     */
    override fun invoke() {
        Toast.makeText(activity, "手机绑定已失效，请重新绑定", Toast.LENGTH_LONG).show()
        activity.finish()
    }
}

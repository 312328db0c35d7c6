/*
 * Handles clicks on two main-screen buttons. Kind 0 logs and opens PrivaRioActivity. Any other
 * kind logs and opens the site in a browser through a VIEW intent.
 */
package app.transfer3

import android.content.Intent
import android.net.Uri
import com.example.paimalink.MainActivity
import com.example.paimalink.PrivaRioActivity
import com.example.paimalink.util.FileLogger

/**
 * 主界面按钮点击回调
 */
class MenuClickAction(
    private val activity: MainActivity,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        // Only kind 0 is matched exactly, so every other value, including negatives, takes the
        // website branch.
        when (kind) {
            0 -> {
                FileLogger.i(activity.logTag, "大头贴模式按钮被点击")
                activity.startActivity(Intent(activity, PrivaRioActivity::class.java))
            }
            else -> {
                FileLogger.i(activity.logTag, "官网按钮被点击")
                activity.startActivity(
                    Intent("android.intent.action.VIEW", Uri.parse("https://www.privario.example"))
                )
            }
        }
    }
}

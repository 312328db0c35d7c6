/*
 * Click and dismiss handlers for the activity's panels. Each click handler logs and sets its flag
 * to true, while dismissal clears the visibility flag and switches transfer mode off.
 */
package app.transfer3

import androidx.compose.runtime.MutableState
import com.example.paimalink.MainActivity
import com.example.paimalink.util.FileLogger

fun onClicked(activity: MainActivity, selectedTabState: MutableState<Boolean>) {
    FileLogger.i(activity.logTag, "设置按钮被点击")
    selectedTabState.value = true
}

fun onLogClicked(activity: MainActivity, showLogState: MutableState<Boolean>) {
    FileLogger.i(activity.logTag, "日志按钮被点击")
    showLogState.value = true
}

fun onDismissed(activity: MainActivity, visibleState: MutableState<Boolean>) {
    visibleState.value = false
    activity.setTransferMode(false)
}

/*
 * Turns a numeric index into a fixed Chinese button caption and font size. The companion object
 * holds one shared instance for each index from 0 to 5.
 */
package ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class UploadQueueLabel(val index: Int) {
    @Composable
    fun RowScope.Content() {
        // An index outside 0 to 4 takes the else branch. Index 5 and any other value, such as -1,
        // show the same caption at 10 sp.
        when (index) {
            0 -> Text("关闭", fontSize = 13.sp)
            1 -> Text("清除成功", fontSize = 11.sp)
            2 -> Text("清除失败", fontSize = 11.sp)
            3 -> Text("清除全部", fontSize = 11.sp)
            4 -> Text("重选模板", fontSize = 10.sp)
            else -> Text("重试", fontSize = 10.sp)
        }
    }

    companion object {
        val closeLabel = UploadQueueLabel(0)
        val clearSuccessLabel = UploadQueueLabel(1)
        val clearFailedLabel = UploadQueueLabel(2)
        val clearAllLabel = UploadQueueLabel(3)
        val reselectLabel = UploadQueueLabel(4)
        val retryLabel = UploadQueueLabel(5)
    }
}

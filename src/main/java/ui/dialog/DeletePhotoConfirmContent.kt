/*
 * Builds the body of a delete-photo confirmation: a fixed question line and, when a photo is
 * passed, its filename in smaller gray text.
 */
package ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.cache.GridPhotoItem

@Composable
internal fun DeletePhotoConfirmContent(photo: GridPhotoItem?) {
    Column(verticalArrangement = Arrangement.Top) {
        Text("确定要删除这张照片吗？", modifier = Modifier.padding(bottom = 8.dp), fontSize = 14.sp)
        // A null photo leaves only the question line, with no filename row.
        photo?.let {
            Text("文件名: ${it.filename}", color = Color.Gray, fontSize = 12.sp)
        }
    }
}

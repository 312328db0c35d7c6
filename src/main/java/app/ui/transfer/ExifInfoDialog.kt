/*
 * Shows a dialog that lists each entry of a string map as a label and value row under a fixed
 * title, followed by a full-width close button. Rows appear in the map's own iteration order. An
 * empty map leaves only the title, the spacing and the button. Pressing back, tapping outside the
 * dialog and pressing the button all call the same onDismiss. ExifInfoRow lays out one pair and
 * can also be used on its own.
 */
package app.ui.transfer

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * EXIF 信息弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExifInfoDialog(exifData: Map<String, String>, onDismiss: () -> Unit) {
    // This AlertDialog overload takes only a content lambda and supplies no surface, title or
    // buttons, which is why the experimental opt-in is needed and why the column below draws its
    // own background.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        // The clip comes before the background so that the surface colour is cut to the 16dp
        // rounded corners. The padding comes after both, so it insets the content without
        // shrinking the coloured area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp)
        ) {
            // 标题
            Text(
                text = "照片信息",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(16.dp))

            // EXIF 信息列表
            exifData.forEach { (key, value) ->
                ExifInfoRow(key, value)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 关闭按钮
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("关闭", fontSize = 14.sp)
            }
        }
    }
}

/**
 * EXIF 信息行
 */
@Composable
fun ExifInfoRow(label: String, value: String) {
    // SpaceBetween has no visible effect here, because the weighted texts and the spacer fill the
    // whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The two weights split the width left after the 10dp spacer in a 2:3 ratio. For example,
        // in a 260dp row the remaining 250dp gives the label 100dp and the value 150dp. Longer
        // text wraps inside its share.
        Text(
            text = label,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 14.sp,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = value,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
            modifier = Modifier.weight(1.5f)
        )
    }
}

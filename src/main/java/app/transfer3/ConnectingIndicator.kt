/*
 * Draws a centered progress block for the connection screen inside a parent Column: an orange 48dp
 * spinner, a 16dp gap, then bold 16sp dark-gray status text whose wording depends on one flag.
 */
package app.transfer3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ConnectingIndicator(isSyncing: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = Color(0xFFFF8800)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = if (isSyncing.value) "正在同步相机状态..." else "正在连接相机...",
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

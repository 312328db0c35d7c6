/*
 * Draws a confirm-binding button's content as a row of a 20dp check-circle icon, an 8dp gap and a
 * 16sp label. Because it is a RowScope extension, it can only be called inside a row scope such as
 * a Button's content lambda.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ConfirmBindingButtonContent {
    @Composable
    fun RowScope.Content() {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("确认绑定", fontSize = 16.sp)
    }
}

package com.example.paimalink.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 手机相册列表的标题（顶栏）
@Composable
fun GalleryListTitle(title: String) {
    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// 相册列表的表头，点击时回调
@Composable
fun GalleryItemHeader(onClick: () -> Unit) {
    Text(
        "\u4e91\u7aef\u76f8\u518c",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium
    )
}

// 相册操作按钮：图标在上、文字在下，点击时回调
@Composable
fun GalleryActionButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = label)
        Text(label, fontSize = 12.sp)
    }
}

// 相册列表的底部一行，显示 title，点击时回调
@Composable
fun GalleryListFooter(title: String, onClick: () -> Unit) {
    Text(title, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), fontSize = 14.sp)
}

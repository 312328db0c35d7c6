package com.example.paimalink.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import app.camera3.ServiceLocator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Card
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import app.camera3.BindingAccountManager
import app.camera3.PhoneGalleryItem
import app.camera3.PhoneGalleryManager
import app.photo.util.DataSuccess
import app.photo.util.ParseError
import viewmodel.GalleryViewModel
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

// 手机相册列表页：顶栏显示绑定账号的相册并可返回，内容是下拉刷新的相册列表；进入时同步一次，
// 四个回调是每个相册的管理、上传、分享、设置，onRefreshed 在每次同步结束后调用
@Composable
fun PhoneGalleryListScreen(
    manager: PhoneGalleryManager,
    onManage: (PhoneGalleryItem) -> Unit, onUpload: (PhoneGalleryItem) -> Unit,
    onShare: (PhoneGalleryItem) -> Unit, onSettings: (PhoneGalleryItem) -> Unit,
    onRefreshed: () -> Unit, onBack: () -> Unit
) {
    val context = LocalContext.current
    val viewModel: GalleryViewModel = viewModel()
    val accounts = remember(context) { ServiceLocator.getInstance(context) }
    val accountName = accounts.accountName.collectAsState()
    val title = remember { derivedStateOf { accountName.value?.let { "$it 的相册" } ?: "手机相册" } }
    val galleries = manager.bindState.collectAsState()
    val refreshing = manager.busy.collectAsState()
    val loadingMore = manager.syncing.collectAsState()
    // 页脚：加载下一页时显示“加载中...”，还有下一页时显示“加载更多”（点击加载）
    val footerText = remember {
        derivedStateOf { if (loadingMore.value) "加载中..." else if (galleries.value.isNotEmpty() && manager.nextCursor != null) "加载更多" else null }
    }
    val listState = rememberLazyListState()
    LaunchedEffect(manager) { viewModel.refresh(manager, context, onRefreshed, accounts) }
    Scaffold(topBar = { GalleryTopBarContent(0, title, onBack).invoke(currentComposer, 0) }) { padding ->
        PhoneGalleryListScreenContent(
            viewModel, accounts, manager, context, onRefreshed, refreshing, listState, galleries,
            onManage as (Any?) -> Unit, onUpload as (Any?) -> Unit, onShare as (Any?) -> Unit, onSettings as (Any?) -> Unit,
            loadingMore, footerText
        ).invoke(padding)
    }
}

// 相册卡片：表头与上传、照片管理、分享、设置四个按钮
@Composable
fun PhoneGalleryItem(onManage: () -> Unit, onUpload: () -> Unit, onShare: () -> Unit, onSettings: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        PhoneGalleryActionsContent(onManage, onUpload, onShare, onSettings).invoke(this)
    }
}

// 下拉刷新框内的相册列表：条目与回调交给 PullToRefreshContent，列表的协程作用域是 viewModel 的
@Suppress("UNCHECKED_CAST")
@Composable
fun BoxScope.PhoneGalleryList(
    listState: LazyListState, items: State<Any?>,
    onManage: (Any?) -> Unit, onUpload: (Any?) -> Unit, onShare: (Any?) -> Unit, onSettings: (Any?) -> Unit,
    selectedIds: State<Any?>, selectionMode: State<Any?>,
    viewModel: GalleryViewModel, manager: PhoneGalleryManager, onLoadMore: () -> Unit, refreshing: State<Boolean>
) {
    PullToRefreshContent(
        listState, items as State<List<PhoneGalleryItem>>, onManage, onUpload, onShare, onSettings,
        selectedIds as State<Set<Long>>, selectionMode as State<Boolean>, viewModel.viewModelScope, manager, onLoadMore, refreshing
    ).invoke(this)
}

// 拉取相册列表：绑定失效（401）时回调 onBindingInvalid，其他失败记为 lastResult
suspend fun checkLoginState(manager: PhoneGalleryManager, onBindingInvalid: () -> Unit) {
    val result = manager.refreshGallery()
    if (result is ParseError && result.code == 401) {
        onBindingInvalid()
    } else if (result !is DataSuccess) {
        manager._lastResult.value = (result as? ParseError)?.message ?: "加载相册失败"
    }
}

// 同步手机相册：先查绑定账号名，再拉取相册列表；失败时提示，结束后回调 onDone
suspend fun syncGallery(
    manager: PhoneGalleryManager, accounts: BindingAccountManager, context: Context,
    onBindingInvalid: () -> Unit, onDone: () -> Unit
) {
    accounts.resolveAccountName()
    checkLoginState(manager, onBindingInvalid)
    manager.lastResult.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    onDone()
}

// 相册列表的底部一行，显示 title，点击时回调
@Composable
fun GalleryListFooter(title: String, onClick: () -> Unit) {
    Text(title, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), fontSize = 14.sp)
}

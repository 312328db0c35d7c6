package app.transfer3

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import transfer.TransferViewModel

/**
 * 模板徽标 Overlay：按需显示模板提示与 PC 离线提示
 */
@Composable
fun BoxScope.TemplateBadgeOverlay(viewModel: TransferViewModel, shouldShow: Boolean) {
    // Each hint renders only when its service is non-null, and both receive the same shouldShow.
    viewModel.transferService?.let { templateBadgeHost(this, it, shouldShow = shouldShow) }
    // PC 离线提示
    viewModel.pcConnection?.let { pcOfflineHintHost(this, it, shouldShow = shouldShow) }
}

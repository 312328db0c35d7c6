/*
 * Supplies fixed button labels, each a RowScope lambda meant for a Material 3 button's content
 * slot, so the hosting button lays the Text out inside its row. Each label is a val in an object,
 * so it is built once and every caller shares that same lambda. No label reads state or takes
 * input, so nothing depends on call order. Colors are fully opaque ARGB hex values, except
 * privaRioConfirmExit, which reads the error color of whatever MaterialTheme is in effect where it
 * is composed.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Label content for the buttons of the app's dialogs and panels
 * (TextButton, OutlinedButton and Button content slots).
 */
object ComposeButtonLabelLambda {

    // DefaultGalleryPickerDialog
    val galleryPickerCancel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    // ImportModeDialog
    val importModeCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF8B4513),
            fontSize = 13.sp,
        )
    }

    /**
     * Identical text, color and size to importModeCancel, but a separate value, so restyling one
     * leaves the other unchanged.
     */
    val importModeSecondaryCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF8B4513),
            fontSize = 13.sp,
        )
    }

    // MTPImportProgressOverlay
    val mtpImportStop: @Composable RowScope.() -> Unit = {
        Text(
            text = "停止",
            fontSize = 12.sp,
        )
    }

    /**
     * With no color or fontSize given, Text falls back to the content color and text style that
     * the enclosing button provides.
     */
    val mtpImportStopImport: @Composable RowScope.() -> Unit = {
        Text(text = "停止导入")
    }

    /**
     * Uses default styling like the stop-import label, so the two choices look equal in weight.
     */
    val mtpImportContinueImport: @Composable RowScope.() -> Unit = {
        Text(text = "继续导入")
    }

    // MTPLoadingDialog
    val mtpLoadingCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF8B4513),
            fontSize = 13.sp,
        )
    }

    // PrivaRioComponents
    val privaRioConfirmExit: @Composable RowScope.() -> Unit = {
        Text(
            text = "确定退出",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Keeps default styling, which sets it apart from the error-colored exit label above.
     */
    val privaRioCancel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    // PrivaRioPrintPanel
    val printPanelMinus: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2212",
            fontSize = 22.sp,
        )
    }

    /**
     * Uses the same 22.sp size as the minus label so the two stepper buttons match.
     */
    val printPanelPlus: @Composable RowScope.() -> Unit = {
        Text(
            text = "+",
            fontSize = 22.sp,
        )
    }

    // SecureCopyCountDialog
    val secureCopyConfirmTransfer: @Composable RowScope.() -> Unit = {
        Text(text = "确认传输")
    }

    /**
     * Default button styling, matching the confirm-transfer label beside it.
     */
    val secureCopyCancel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    // SettingsPanelHost
    val settingsGotIt: @Composable RowScope.() -> Unit = {
        Text(
            text = "知道了",
            color = Color(0xFFFF8800),
        )
    }

    // TransferDialogs
    val transferSecondCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )
    }

    /**
     * Same gray at 14.sp as the other transfer cancel labels.
     */
    val transferThirdCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )
    }

    /**
     * At 13.sp, one step smaller than the 14.sp transfer cancel labels.
     */
    val transferClose: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭",
            color = Color(0xFF666666),
            fontSize = 13.sp,
        )
    }

    /**
     * 12.sp keeps this compact, matching the clear label.
     */
    val transferSelectAll: @Composable RowScope.() -> Unit = {
        Text(
            text = "全选",
            fontSize = 12.sp,
        )
    }

    /**
     * Same 12.sp size as select-all so the pair matches.
     */
    val transferClear: @Composable RowScope.() -> Unit = {
        Text(
            text = "清空",
            fontSize = 12.sp,
        )
    }

    /**
     * Styled exactly like the transfer cancel labels, so it reads as a dismiss choice.
     */
    val transferHandleLater: @Composable RowScope.() -> Unit = {
        Text(
            text = "稍后处理",
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )
    }

    /**
     * Same gray and 14.sp size as the second and third transfer cancel labels.
     */
    val transferFirstCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )
    }

    // UpdateDialog
    val updateRemindLater: @Composable RowScope.() -> Unit = {
        Text(
            text = "稍后提醒",
            color = Color(0xFF8B4513),
            fontSize = 13.sp,
        )
    }
}

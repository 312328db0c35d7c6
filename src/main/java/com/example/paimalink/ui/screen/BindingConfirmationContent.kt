/*
 * Renders the session-binding confirmation block as a padded column: a title, a divider, rows for
 * the account and the originating computer, a confirm button, a QR-code note and a footnote about
 * saved phone credentials. bindingState is checked before each of the first rows, and an exception
 * stops rendering part-way if it holds a value. attemptCounter goes to an action object that is
 * created once and run on each button tap. invoke is a composable, so it must be called from
 * inside a composition.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class BindingConfirmationContent(
    val bindingState: MutableState<Any?>,
    val attemptCounter: MutableIntState
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every child below gets 8dp of vertical space from spacedBy, so no explicit spacers are
        // needed between rows.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "绑定会话",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            HorizontalDivider()
            // Only an empty session is accepted here; any held value is rejected as the wrong type.
            if (bindingState.value != null) {
                throw ClassCastException()
            }
            infoRow("绑定账号", "正在确认账号", null)
            if (bindingState.value != null) {
                throw ClassCastException()
            }
            infoRow("发起电脑", "尚未取得电脑信息", null)
            if (bindingState.value != null) {
                throw ClassCastException()
            }
            // remember has no keys, so the first ScreenCounterAction is kept for as long as this
            // call site stays in the composition. If a later composition passes a different
            // attemptCounter, the stored action still holds the first one.
            val token = remember {
                ScreenCounterAction(attemptCounter, 0)
            }
            // The button's content is the shared confirm-binding label (SettingsComposables.lambda3),
            // not a label built here.
            TextButton(onClick = { token.invoke() }) { with(ConfirmBindingButtonContent) { Content() } }
            infoRow("二维码", "短时有效，绑定密钥不会显示", null)
            // The 0.7 alpha dims the footnote relative to the title, which uses the same base
            // colour at full opacity.
            Text(
                text = "绑定成功后将保存可轮换的手机凭据",
                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
        }
    }
}

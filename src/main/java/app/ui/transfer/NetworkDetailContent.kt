/*
 * Stacks labelled rows for the link status and the device details, using values the caller has
 * already formatted. Only the connection flag and the latency are turned into text here. The
 * status row is green when connected and red otherwise. Latency is shown as "<n>ms", or "--" when
 * it is null.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 网络链路详情弹窗内容
 * 展示连接状态、WiFi名称、IP、延时、设备硬件/存储信息
 */
@Composable
internal fun NetworkDetailContent(
    connected: Boolean,
    wifiName: String,
    phoneIp: String,
    pcIp: String,
    latencyMs: Long?,
    brand: String,
    model: String,
    memory: String,
    storageCapacity: String,
    availableStorage: String
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 连接状态
        InfoRow("连接状态", if (connected) "已连接" else "断开", if (connected) Color(0xFF4CAF50) else Color.Red)
        // WiFi名称
        InfoRow("WiFi名称", wifiName)
        // 手机IP
        InfoRow("手机IP", phoneIp)
        // 电脑IP
        InfoRow("电脑IP", pcIp)
        // 延时
        InfoRow("网络延时", latencyMs?.let { "${it}ms" } ?: "--", valueColor = when {
            // A disconnected link always shows red, even when a latency value is present:
            // connected = false with 100ms still gives red.
            !connected -> Color.Red
            // The threshold is strict, so 500ms stays green and 501ms turns orange. A null latency
            // while connected shows "--" in green.
            latencyMs != null && latencyMs > 500 -> Color(0xFFFFA940)
            else -> Color(0xFF4CAF50)
        })

        Spacer(modifier = Modifier.height(8.dp))

        // 设备信息
        Text("设备信息", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFF8B4513), modifier = Modifier.padding(bottom = 4.dp))
        InfoRow("品牌", brand)
        InfoRow("型号", model)
        InfoRow("内存大小", memory)
        InfoRow("存储容量", storageCapacity)
        InfoRow("可用存储", availableStorage)
    }
}

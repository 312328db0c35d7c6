/*
 * Runs one UI action on the handler's activity, chosen by an integer code fixed at construction.
 * Codes 0 to 5 and 7 to 10 show a toast about connection progress, recovery, timeouts or missing
 * USB permission. Code 6 shows no toast, and any other code reports that the camera disconnected.
 * Each branch returns Unit.
 */
package app.camera3;

import android.widget.Toast;

import app.helpers.CommonUtils;
import com.example.paimalink.TransferActivity;
import com.example.paimalink.service.KeepAliveService;

import java.util.concurrent.atomic.AtomicInteger;

public final class CameraStatusToast implements kotlin.jvm.functions.Function0 {
	public final int state;
	public final UsbConnectionHandler host;

	public CameraStatusToast(UsbConnectionHandler host, int state) {
		this.state = state;
		this.host = host;
	}

	@Override
	public final Object invoke() {
		int state = this.state;
		kotlin.Unit unit = kotlin.Unit.INSTANCE;
		UsbConnectionHandler host = this.host;

		switch (state) {
			case 0:
				Toast.makeText(host.activity, "相机已重新连接", Toast.LENGTH_SHORT).show();
				return unit;
			case 1:
				// Timeouts and failed recovery use LENGTH_LONG because their text asks the user to
				// act; plain status messages use LENGTH_SHORT.
				Toast.makeText(host.activity, "相机连接超时，请确认相机已开机并处于 USB/PTP 模式后重试", Toast.LENGTH_LONG).show();
				return unit;
			case 2:
				Toast.makeText(host.activity, "USB 权限请求超时，请重新连接相机", Toast.LENGTH_LONG).show();
				return unit;
			case 3:
				Toast.makeText(host.activity, "相机连接已恢复", Toast.LENGTH_SHORT).show();
				return unit;
			case 4:
				Toast.makeText(host.activity, "相机连接已中断，自动恢复失败，请重试连接", Toast.LENGTH_LONG).show();
				return unit;
			case 5:
				Toast.makeText(host.activity, "相机连接不稳定，正在重试", Toast.LENGTH_SHORT).show();
				return unit;
			case 6:
				AtomicInteger connections = KeepAliveService.activeConnections;
				TransferActivity activity = host.activity;
				// Keep-alive is stopped only when the activity lacks USB permission; when
				// permission is present, code 6 has no effect.
				if (!CommonUtils.hasUsbPermission(activity)) {
					CommonUtils.stopKeepAlive(activity);
				}

				return unit;
			case 7:
				Toast.makeText(host.activity, "相机连接不稳定，正在重试", Toast.LENGTH_SHORT).show();
				return unit;
			case 8:
				Toast.makeText(host.activity, "正在连接相机...", Toast.LENGTH_SHORT).show();
				return unit;
			case 9:
				Toast.makeText(host.activity, "正在连接相机...", Toast.LENGTH_SHORT).show();
				return unit;
			case 10:
				Toast.makeText(host.activity, "需要 USB 权限才能连接相机", Toast.LENGTH_LONG).show();
				return unit;
			// Any code not listed above, for example 11 or -1, ends up here.
			default:
				Toast.makeText(host.activity, "相机已断开", Toast.LENGTH_SHORT).show();
				return unit;
		}
	}
}

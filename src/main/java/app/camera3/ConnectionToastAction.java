/*
 * Shows a camera-detection toast on the handler's activity, in one of two modes chosen by the
 * constructor that built it. Mode 0 starts the keep-alive and then shows a short toast. Mode 1
 * shows a long toast; when reconnecting, its text asks the user to pick the always-allow choice in
 * the permission dialog. On a fresh connection, both modes name the camera by its displayName
 * instead.
 */
package app.camera3;

import android.widget.Toast;

import app.camera.CameraBrand;
import app.helpers.CommonUtils;
import com.example.paimalink.TransferActivity;
import com.example.paimalink.service.KeepAliveService;

import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionToastAction implements kotlin.jvm.functions.Function0 {
	public final int state;
	public final UsbConnectionHandler host;
	public final boolean reconnecting;
	public final CameraBrand camera;

	public ConnectionToastAction(UsbConnectionHandler host, boolean reconnecting, CameraBrand camera) {
		state = 0;
		this.host = host;
		this.reconnecting = reconnecting;
		this.camera = camera;
	}

	/**
	 * Takes the same parameters as the other constructor in a different order; that order alone
	 * selects mode 1.
	 */
	public ConnectionToastAction(boolean reconnecting, CameraBrand camera, UsbConnectionHandler host) {
		state = 1;
		this.reconnecting = reconnecting;
		this.camera = camera;
		this.host = host;
	}

	@Override
	public final Object invoke() {
		int state = this.state;
		kotlin.Unit unit = kotlin.Unit.INSTANCE;
		UsbConnectionHandler host = this.host;
		CameraBrand camera = this.camera;
		boolean reconnecting = this.reconnecting;

		String message;
		switch (state) {
			case 0:
				AtomicInteger connections = KeepAliveService.activeConnections;
				TransferActivity activity = host.activity;
				// Only mode 0 starts the keep-alive.
				CommonUtils.startKeepAlive(activity);
				String text;
				if (reconnecting) {
					text = "相机重新连接中...";
				} else {
					// A camera whose displayName is X yields the text 检测到 X 相机.
					StringBuilder builder = new StringBuilder("检测到 ");
					builder.append(camera.displayName);
					builder.append(" 相机");
					text = builder.toString();
				}

				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				return unit;
			default:
				if (reconnecting) {
					message = "相机重新连接，请在弹窗中选择「始终允许」";
				} else {
					StringBuilder builder = new StringBuilder("检测到 ");
					builder.append(camera.displayName);
					builder.append(" 相机");
					message = builder.toString();
				}

				Toast.makeText(host.activity, message, Toast.LENGTH_LONG).show();
				return unit;
		}
	}
}

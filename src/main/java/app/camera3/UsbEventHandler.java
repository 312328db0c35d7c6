/*
 * Routes USB callbacks to UsbConnectionHandler, with kind picking the event: 0 for an attached
 * device, 1 for a detached one, and any other value for a permission result. Attach and permission
 * events are passed on directly, while a detach is forwarded only for a recognised camera.
 */
package app.camera3;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.camera.CameraBrand;
import usb.PermissionResult;
import com.example.paimalink.util.FileLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UsbEventHandler implements Function1 {
    public final int kind;
    public final UsbConnectionHandler handler;

    public UsbEventHandler(UsbConnectionHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        UsbConnectionHandler handler = this.handler;
        switch (kind) {
            case 0: {
                UsbDevice device = (UsbDevice) value;
                FileLogger.INSTANCE.i("USBConnectionHandler",
                        "USB \u8bbe\u5907\u5df2\u8fde\u63a5: " + device.getDeviceName(), null);
                handler.handleDeviceAttached(device, "broadcast");
                return unit;
            }
            case 1: {
                UsbDevice device = (UsbDevice) value;
                CameraBrand brand = CameraBrand.Companion.fromVendorId(device.getVendorId());
                CameraBrand unknown = CameraBrand.UNKNOWN;
                // A detach reaches handleDeviceDetached only when the vendor id maps to a brand
                // other than UNKNOWN and PENTAX and the device has an interface of class 6. The
                // loop returns at the first such interface, so the handler runs at most once per
                // event. Every other device, PENTAX included, falls through to the log below.
                if (brand != unknown) {
                    CameraBrand detachedBrand = CameraBrand.Companion.fromVendorId(device.getVendorId());
                    if (detachedBrand != unknown && detachedBrand != CameraBrand.PENTAX) {
                        int interfaceCount = device.getInterfaceCount();
                        for (int i = 0; i < interfaceCount; i++) {
                            UsbInterface usbInterface = device.getInterface(i);
                            // 接口类 6 为静态图像（PTP）设备
                            if (usbInterface.getInterfaceClass() == 6) {
                                // The UsbManager is looked up from the handler's context on each
                                // qualifying detach.
                                UsbManager manager = (UsbManager) ((Context) handler.context).getSystemService("usb");
                                handler.handleDeviceDetached(device, manager);
                                return unit;
                            }
                        }
                    }
                }
                // Ids are written as four upper-case hex digits; for example, vendor id 1234
                // becomes 0x04D2.
                String vendorId = String.format("0x%04X", device.getVendorId());
                String productId = String.format("0x%04X", device.getProductId());
                String deviceName = device.getDeviceName();
                FileLogger.INSTANCE.i("USBConnectionHandler",
                        "\u5ffd\u7565\u975e\u53d7\u652f\u6301\u76f8\u673aDETACHED: VID=" + vendorId + ", PID=" + productId
                                + ", deviceName=" + deviceName, null);
                return unit;
            }
            default: {
                PermissionResult result = (PermissionResult) value;
                handler.handlePermissionResult(result);
                return unit;
            }
        }
    }
}

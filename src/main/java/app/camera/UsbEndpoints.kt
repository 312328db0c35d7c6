/*
 * Bundles one USB interface with its input, output and optional interrupt endpoints.
 */
package app.camera

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

data class UsbEndpoints(
    val intf: UsbInterface,
    val endpointIn: UsbEndpoint,
    val endpointOut: UsbEndpoint,
    val endpointInterrupt: UsbEndpoint?
)

/*
 * Nikon capture-setup steps over a command channel; the two product checks act only when the
 * product ID is 0x0421 and otherwise do nothing.
 */
package app.camera.session

import app.channel.CommandChannel

internal suspend fun NikonCameraManager.applyInitialSettings(channel: CommandChannel) =
    liveViewSession.checkCaptureReady(channel, supportedProperties.contains(53684))

internal suspend fun NikonCameraManager.checkProductReady(channel: CommandChannel) {
    if (device.productId == 0x0421) {
        val storageIds = this.storageIds
        // A null storage ID list is treated as empty before the default target is chosen.
        val target = resolveStorageDefault(storageIds ?: emptyList())
        applyCaptureDestination(channel, target)
    }
}

internal suspend fun NikonCameraManager.checkProductCaptureDestination(channel: CommandChannel) {
    if (device.productId == 0x0421) {
        applyCaptureDestination(channel, 1)
    }
}

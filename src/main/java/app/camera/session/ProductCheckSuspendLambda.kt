package app.camera.session

import camera.connection.CameraChannel

internal suspend fun NikonPtpEventParser.applyInitialSettings(channel: CameraChannel) =
    initializer.initialize(channel, supportedProperties.contains(53684))

internal suspend fun NikonPtpEventParser.checkProductReady(channel: CameraChannel) {
    // Only product id 0x0421 gets a capture destination; other products are left unchanged.
    if (device.productId == 0x0421) {
        val storageIds = this.storageIds
        // A null storage list is treated as empty before the default is chosen.
        val target = resolveStorageDefault(storageIds ?: emptyList())
        NikonPtpEventParser.applyCaptureDestination(this, channel, target)
    }
}

internal suspend fun NikonPtpEventParser.checkProductCaptureDestination(channel: CameraChannel) {
    if (device.productId == 0x0421) {
        // This path always sets destination 1, whatever the storage ids are.
        NikonPtpEventParser.applyCaptureDestination(this, channel, 1)
    }
}

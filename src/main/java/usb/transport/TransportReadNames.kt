package usb.transport

// Names the response read (readResponseJob) uses for the transport's members.
typealias ConnectionStage = PacketOutcome
typealias CommandFailure = PacketOutcome

/** recordIoFailure with its flag named as readResponseJob passes it. */
internal fun UsbTransportLayer.recordIoFailure(reason: String, trip: Boolean) = recordIoFailure(reason, isRead = trip)

internal fun UsbTransportLayer.getReceiveProfile(): ReceiveProfile = receiveProfile

package app.camera.sony

/**
 * What a Sony USB personality decision rests on: the USB identity, the DeviceInfo operation
 * fingerprint, a conflict between the two, or neither.
 */
enum class PersonalityEvidence {
    CONFLICT,
    VERIFIED_IDENTITY,
    DEVICE_INFO_FINGERPRINT,
    INSUFFICIENT_EVIDENCE,
}

package app.camera3

class PhoneClaimLambda(
    val owner: CloudAlbumVerifier,
    val kind: Int,
) : Function0<Any?> {

    /**
     * Kind 0 yields false when the verified state is null; every other kind yields the upload
     * option.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> owner.verifiedState.value == true
        else -> UploadSettings.getSettings(owner.appContext).uploadOption
    }
}

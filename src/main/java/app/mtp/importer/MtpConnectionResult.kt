/*
 * Carries a connected device's name, its storages, an optional selected storage id and photos.
 */
package app.mtp.importer

/**
 * Omitting photoList yields an empty list; selectedStorageId may be null.
 */
data class MtpConnectionResult(
    val deviceName: String,
    val storageList: List<Any>,
    val selectedStorageId: Int?,
    val photoList: List<Any> = emptyList(),
)

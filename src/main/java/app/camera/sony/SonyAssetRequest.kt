/*
 * Immutable value describing one asset read: its route, mode, handle and size.
 */
package app.camera.sony

data class SonyAssetRequest(
    val route: AssetRoute,
    val kind: ReadMode,
    val objectHandle: Long,
    val cardAndFileType: Int,
    val totalSize: Long,
)

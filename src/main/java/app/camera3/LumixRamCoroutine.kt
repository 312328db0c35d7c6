/*
 * Downloads a photo through the use case only when its identity's source kind is "lumix-ram"; a
 * missing identity or any other source kind returns null without downloading.
 */
package app.camera3

import app.camera.PhotoInfo
import app.camera.session.LumixCameraSession
import camera.DownloadResult

/**
 * 仅下载 lumix-ram 来源的照片，其余来源返回 null。
 */
suspend fun lumixRamCoroutine(
    photo: PhotoInfo,
    useCase: CameraEventUseCase,
    target: LumixCameraSession,
    raw: Boolean,
    callback: PhotoDownloadCallback
): DownloadResult? {
    if (photo.identity?.sourceKind != "lumix-ram") return null
    return useCase.downloadPhoto(target, photo, raw, callback)
}

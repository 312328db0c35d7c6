package app.camera2;

import java.io.Serializable;

import app.camera.cache.CameraPhotoKey;

/**
 * Every method takes the caller's continuation as its last argument.
 */
public interface CameraSource {
    Object fetchPage(int count, n5.c_2 continuation);

    Serializable getThumbnail(CameraPhotoKey key, n5.c_2 continuation);

    Object fetchDirectoryPage(CameraPageCursor cursor, int limit, n5.c_2 continuation);

    Object getAvailability(n5.c_2 continuation);
}

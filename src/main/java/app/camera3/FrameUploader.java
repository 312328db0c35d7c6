package app.camera3;

import com.example.paimalink.ui.screen.UploadProgressCallback;

/**
 * Suspending upload of frame bytes under a file name.
 */
public interface FrameUploader {
    /**
     * Callers supply their own kotlin.coroutines.Continuation last; the result comes back as Object.
     */
    Object uploadFrame(
            byte[] frameData,
            String fileName,
            UploadProgressCallback progressCallback,
            kotlin.coroutines.Continuation continuation
    );
}

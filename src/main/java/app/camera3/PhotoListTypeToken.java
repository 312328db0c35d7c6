package app.camera3;

import java.util.List;

/**
 * Subclassing keeps List<? extends UploadTaskRecord> readable through reflection despite erasure.
 */
public final class PhotoListTypeToken extends d5.a_2<List<? extends UploadTaskRecord>> {
}

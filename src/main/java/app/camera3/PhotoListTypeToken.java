/*
 * A Gson TypeToken that captures List<? extends UploadTaskRecord> past erasure.
 */
package app.camera3;

import java.util.List;

public final class PhotoListTypeToken extends com.google.gson.reflect.TypeToken<List<? extends UploadTaskRecord>> {
}

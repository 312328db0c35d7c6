/*
 * Captures the generic type List of UploadTaskRecord so Gson can deserialize such lists.
 */
package app.camera3;

import java.util.List;

public final class PageListTypeToken extends com.google.gson.reflect.TypeToken<List<? extends UploadTaskRecord>> {
}

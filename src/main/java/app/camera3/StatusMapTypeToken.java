/*
 * Captures the map of String to PhotoUploadRecord type so Gson can deserialize such maps.
 */
package app.camera3;

import java.util.Map;

public final class StatusMapTypeToken extends com.google.gson.reflect.TypeToken<Map<String, ? extends app.camera.cache.PhotoUploadRecord>> {
}

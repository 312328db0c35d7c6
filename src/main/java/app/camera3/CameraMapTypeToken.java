/*
 * Captures Map<String, ? extends CameraFeatureRecord> for Gson, so the generic type survives
 * erasure.
 */
package app.camera3;

import app.camera.cache.CameraFeatureRecord;

import java.util.Map;

public final class CameraMapTypeToken extends com.google.gson.reflect.TypeToken<Map<String, ? extends CameraFeatureRecord>> {
}

/*
 * Fills, once at class load, a table indexed by CameraMode ordinal: ordinal 2 maps to 1, 0 to 2, 1
 * to 3, and any other ordinal keeps 0.
 */
package app.transfer3;

import app.camera.CameraMode;

// Maps CameraMode ordinals to the branch numbers of a when expression.
public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$camera$CameraMode;

    static {
        int[] mapping = new int[CameraMode.values().length];
        // Each entry has its own try, so a NoSuchFieldError drops just that entry and leaves it at
        // 0.
        try {
            a3.f_2 entries = CameraMode.ENTRIES;
            mapping[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            a3.f_2 entries = CameraMode.ENTRIES;
            mapping[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            a3.f_2 entries = CameraMode.ENTRIES;
            mapping[1] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$camera$CameraMode = mapping;
    }
}

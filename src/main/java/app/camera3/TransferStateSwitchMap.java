/*
 * Lookup table indexed by UploadStatus ordinal and sized to the enum's value count. Slots 2 and 3
 * hold case numbers 1 and 2, and all other slots stay 0.
 */
package app.camera3;

public abstract class TransferStateSwitchMap {
    public static final int[] $SwitchMap$t2$TransferState;

    static {
        int[] ordinals = new int[UploadStatus.values().length];
        try {
            UploadStatus state = UploadStatus.PENDING;
            ordinals[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            UploadStatus state = UploadStatus.PENDING;
            ordinals[3] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$t2$TransferState = ordinals;
    }
}

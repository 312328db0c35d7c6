/*
 * An immutable value that pairs a ResultCode code with a capturing flag. Equality, hashing and
 * text all cover both fields, so two instances built from the same code and flag behave as one map
 * key.
 */
package canon;

public final class CameraStatus implements ResultCode {
    public final boolean capturing;
    public final int code;

    public CameraStatus(int code, boolean capturing) {
        this.code = code;
        this.capturing = capturing;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CameraStatus)) {
            return false;
        }
        CameraStatus cameraStatus = (CameraStatus) obj;
        return this.code == cameraStatus.code && this.capturing == cameraStatus.capturing;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        // The code hash is multiplied by 31 and the flag hash is added: code 5 with false gives
        // 155 + 1237 = 1392.
        return Boolean.hashCode(this.capturing) + (Integer.hashCode(this.code) * 31);
    }

    public final String toString() {
        return "CameraStatus(code=" + this.code + ", capturing=" + this.capturing + ")";
    }
}

/*
 * An immutable ResultCode that pairs a code with a long object handle. Two instances are equal
 * exactly when both the code and the handle match.
 */
package canon;


public final class ObjectAdded implements ResultCode {
    public final int code;
    public final long handle;

    public ObjectAdded(int code, long handle) {
        this.code = code;
        this.handle = handle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectAdded)) {
            return false;
        }
        ObjectAdded objectAdded = (ObjectAdded) obj;
        return this.code == objectAdded.code && this.handle == objectAdded.handle;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        // The code hash is multiplied by 31 and the handle hash is added. Long.hashCode XORs the
        // high and low halves, so code 2 with handle 7 gives 62 + 7 = 69.
        return Long.hashCode(this.handle) + (Integer.hashCode(this.code) * 31);
    }

    public final String toString() {
        return "ObjectAdded(code=" + this.code + ", handle=" + this.handle + ")";
    }
}

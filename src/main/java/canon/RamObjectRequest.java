/*
 * An immutable ResultCode that pairs a code with a long handle. Equality needs the same class,
 * code and handle, and toString prints both fields.
 */
package canon;


public final class RamObjectRequest implements ResultCode {
    public final int code;
    public final long handle;

    public RamObjectRequest(int code, long handle) {
        this.code = code;
        this.handle = handle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RamObjectRequest)) {
            return false;
        }
        RamObjectRequest ramObjectRequest = (RamObjectRequest) obj;
        return this.code == ramObjectRequest.code && this.handle == ramObjectRequest.handle;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the upper and lower 32 bits, so handle 4294967296 hashes to 1, and
        // with code 0 the total is 1.
        return Long.hashCode(this.handle) + (Integer.hashCode(this.code) * 31);
    }

    public final String toString() {
        return "RamObjectRequest(code=" + this.code + ", handle=" + this.handle + ")";
    }
}

/*
 * An immutable ResultCode that carries a handle and a size as longs alongside the code. The
 * constructor takes handle and size first and code last, while equals and toString list code
 * first, so callers must pass the arguments in the constructor's order.
 */
package canon;



public final class InnerDevelopRequest implements ResultCode {
    public final int code;
    public final long handle;
    public final long size;

    public InnerDevelopRequest(long handle, long size, int code) {
        this.code = code;
        this.handle = handle;
        this.size = size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InnerDevelopRequest)) {
            return false;
        }
        InnerDevelopRequest innerDevelopRequest = (InnerDevelopRequest) obj;
        return this.code == innerDevelopRequest.code && this.handle == innerDevelopRequest.handle && this.size == innerDevelopRequest.size;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        // Folds code, then handle, then size, multiplying by 31 at each step: code 1, handle 2 and
        // size 3 give (31 + 2) * 31 + 3 = 1026.
        return Long.hashCode(this.size) + (Integer.hashCode(this.code) * 31 + Long.hashCode(this.handle)) * 31;
    }

    public final String toString() {
        return "InnerDevelopRequest(code=" + this.code + ", handle=" + this.handle + ", size=" + this.size + ")";
    }
}

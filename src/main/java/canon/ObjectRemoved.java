/*
 * An immutable ResultCode that pairs a code with a long handle. Because equals checks the class,
 * it never equals an ObjectAdded that holds the same code and handle, even though both produce the
 * same hash.
 */
package canon;


public final class ObjectRemoved implements ResultCode {
    public final int code;
    public final long handle;

    public ObjectRemoved(int code, long handle) {
        this.code = code;
        this.handle = handle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectRemoved)) {
            return false;
        }
        ObjectRemoved objectRemoved = (ObjectRemoved) obj;
        return this.code == objectRemoved.code && this.handle == objectRemoved.handle;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        // Uses the same formula as ObjectAdded: code 3 with handle 10 gives 93 + 10 = 103.
        return Long.hashCode(this.handle) + (Integer.hashCode(this.code) * 31);
    }

    public final String toString() {
        return "ObjectRemoved(code=" + this.code + ", handle=" + this.handle + ")";
    }
}

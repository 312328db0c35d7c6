/*
 * An immutable ResultCode that carries only its code. Equals needs the same class and the same
 * code, and hashCode is the code itself, because Integer.hashCode returns its argument.
 */
package canon;


public final class WillSoonShutdown implements ResultCode {
    public final int code;

    public WillSoonShutdown(int code) {
        this.code = code;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof WillSoonShutdown) && this.code == ((WillSoonShutdown) obj).code;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.code);
    }

    public final String toString() {
        return "WillSoonShutdown(code=" + this.code + ")";
    }
}

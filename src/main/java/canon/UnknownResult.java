/*
 * An immutable ResultCode that keeps a code together with an int payloadSize. Equality needs both
 * values to match, and toString labels the instance Unknown.
 */
package canon;


public final class UnknownResult implements ResultCode {
    public final int code;
    public final int payloadSize;

    public UnknownResult(int code, int payloadSize) {
        this.code = code;
        this.payloadSize = payloadSize;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnknownResult)) {
            return false;
        }
        UnknownResult unknownResult = (UnknownResult) obj;
        return this.code == unknownResult.code && this.payloadSize == unknownResult.payloadSize;
    }

    @Override // canon.ResultCode
    public final int getCode() {
        return this.code;
    }

    @Override
    public final int hashCode() {
        // The code hash is multiplied by 31 and payloadSize is added: code 2 with payloadSize 8
        // gives 62 + 8 = 70.
        return Integer.hashCode(this.payloadSize) + (Integer.hashCode(this.code) * 31);
    }

    public final String toString() {
        return "Unknown(code=" + this.code + ", payloadSize=" + this.payloadSize + ")";
    }
}

/*
 * An immutable pair of a success flag and an evfOutputValue integer. Equals, hashCode and toString
 * all use both fields, and equality also needs the same class.
 */
package canon;

public final class LiveViewStateResult {
    public final int evfOutputValue;
    public final boolean success;

    public LiveViewStateResult(boolean success, int evfOutputValue) {
        this.success = success;
        this.evfOutputValue = evfOutputValue;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveViewStateResult)) {
            return false;
        }
        LiveViewStateResult liveViewStateResult = (LiveViewStateResult) obj;
        return this.success == liveViewStateResult.success && this.evfOutputValue == liveViewStateResult.evfOutputValue;
    }

    public final int hashCode() {
        // The success hash is multiplied by 31 and the value is added: true with 2 gives 1231 * 31
        // + 2 = 38163.
        return Integer.hashCode(this.evfOutputValue) + (Boolean.hashCode(this.success) * 31);
    }

    public final String toString() {
        return "CanonLiveViewStateResult(success=" + this.success + ", evfOutputValue=" + this.evfOutputValue + ")";
    }
}

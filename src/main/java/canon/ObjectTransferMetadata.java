/*
 * An immutable record of an object's size together with its thumbnail size and format. The
 * constructor takes objectSize, thumbSize and thumbFormat in that order, while equals, hashCode
 * and toString handle objectSize, thumbFormat and thumbSize.
 */
package canon;

public final class ObjectTransferMetadata {
    public final long objectSize;
    public final int thumbFormat;
    public final long thumbSize;

    public ObjectTransferMetadata(long objectSize, long thumbSize, int thumbFormat) {
        this.objectSize = objectSize;
        this.thumbFormat = thumbFormat;
        this.thumbSize = thumbSize;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectTransferMetadata)) {
            return false;
        }
        ObjectTransferMetadata objectTransferMetadata = (ObjectTransferMetadata) obj;
        return this.objectSize == objectTransferMetadata.objectSize && this.thumbFormat == objectTransferMetadata.thumbFormat && this.thumbSize == objectTransferMetadata.thumbSize;
    }

    public final int hashCode() {
        // Folds objectSize, then thumbFormat, then thumbSize with factor 31: objectSize 100,
        // thumbFormat 1 and thumbSize 20 give (3100 + 1) * 31 + 20 = 96151.
        return Long.hashCode(this.thumbSize) + (Long.hashCode(this.objectSize) * 31 + Integer.hashCode(this.thumbFormat)) * 31;
    }

    public final String toString() {
        // The label starts with Canon rather than the bare class name, and the fields appear in
        // the same order that equals uses.
        StringBuilder sb = new StringBuilder("CanonObjectTransferMetadata(objectSize=");
        sb.append(this.objectSize);
        sb.append(", thumbFormat=");
        sb.append(this.thumbFormat);
        return sb.append(", thumbSize=").append(this.thumbSize).append(")").toString();
    }
}

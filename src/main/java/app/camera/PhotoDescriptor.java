/*
 * Immutable record of one object on camera storage: its handle, parent handle, storage id, format
 * code, size and filename. toObjectInfo turns it into a PhotoInfo and fills every other PhotoInfo
 * argument with zero, null or false. equals compares exactly these six fields, and hashCode mixes
 * them with constant zero terms, so equal descriptors always hash alike. toString lists the six
 * fields, then fixed zero values for capture date, rating and thumbnail details.
 */
package app.camera;

import app.callback.ComposeHelpers;

public final class PhotoDescriptor {
    public final String filename;
    public final int format;
    public final long objectHandle;
    public final long parentHandle;
    public final long size;
    public final int storageId;

    public PhotoDescriptor(int storageId, int format, long objectHandle, long parentHandle, long size, String filename) {
        this.objectHandle = objectHandle;
        this.storageId = storageId;
        this.parentHandle = parentHandle;
        this.filename = filename;
        this.format = format;
        this.size = size;
    }

    public final PhotoInfo toObjectInfo() {
        // Arguments are not in this class's constructor order: handle, filename and size come
        // first, then format, storage id and parent handle, with zero, null or false in every
        // other position.
        return new PhotoInfo(this.objectHandle, this.filename, this.size, 0L, null, 0, this.format, this.storageId, this.parentHandle, null, null, 0L, 0L, null, false);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PhotoDescriptor) {
                PhotoDescriptor photoDescriptor = (PhotoDescriptor) obj;
                // filename.equals is called directly, so comparing a descriptor whose filename is
                // null throws NullPointerException; hashCode has the same precondition.
                if (this.objectHandle == photoDescriptor.objectHandle && this.storageId == photoDescriptor.storageId && this.parentHandle == photoDescriptor.parentHandle && this.filename.equals(photoDescriptor.filename) && this.format == photoDescriptor.format && this.size == photoDescriptor.size) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier chain: with storageId 1 and objectHandle 2 this line gives (1 + 2 * 31)
        // * 31 = 1953, and each later field is added and then multiplied by 31 again.
        int h = (Integer.hashCode(this.storageId) + Long.hashCode(this.objectHandle) * 31) * 31;
        h = (((h + Long.hashCode(this.parentHandle)) * 31 + this.filename.hashCode()) * 31 + Integer.hashCode(this.format)) * 31;
        h = ((h + Long.hashCode(this.size)) * 31 + Long.hashCode(0L)) * 31;
        // Long.hashCode(0L) and Integer.hashCode(0) are both zero, so these terms add nothing but
        // further factors of 31.
        h = (((Integer.hashCode(0) + h) * 31 + Integer.hashCode(0)) * 31 + Long.hashCode(0L)) * 31;
        return Integer.hashCode(0) + (Integer.hashCode(0) + h) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PhotoDescriptor(objectHandle=");
        sb.append(this.objectHandle);
        sb.append(", storageId=");
        sb.append(this.storageId);
        sb.append(", parentHandle=").append(this.parentHandle).append(", filename=");
        sb.append(this.filename);
        sb.append(", format=");
        sb.append(this.format);
        sb.append(", size=");
        // The trailing text is constant, so every descriptor reports zero for capture date, rating
        // and all thumbnail fields.
        return ComposeHelpers.appendAndBuild(this.size, ", captureDate=0, rating=0, thumbnailFormat=0, thumbnailSize=0, thumbnailWidth=0, thumbnailHeight=0)", sb);
    }
}

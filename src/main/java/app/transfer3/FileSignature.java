/*
 * Value pair of a file's length and last-modified time, used as an equality key: two signatures
 * are equal only when both numbers match.
 */
package app.transfer3;

import app.callback.ComposeHelpers;

public final class FileSignature {
    public final long length;
    public final long lastModified;

    public FileSignature(long length, long lastModified) {
        this.length = length;
        this.lastModified = lastModified;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileSignature)) {
            return false;
        }
        FileSignature that = (FileSignature) other;
        // Length is compared first, and a mismatch returns false without reading lastModified.
        if (this.length != that.length) {
            return false;
        }
        return this.lastModified == that.lastModified;
    }

    @Override
    public final int hashCode() {
        // Standard 31-based combine: for length 1 and lastModified 2 the hash is 1 * 31 + 2 = 33.
        int hash = Long.hashCode(this.length) * 31;
        return Long.hashCode(this.lastModified) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("FileSignature(length=").append(this.length).append(", lastModified=");
        return ComposeHelpers.appendAndBuild(this.lastModified, ")", builder);
    }
}

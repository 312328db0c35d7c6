package app.photo.util;

public final class CloudNetState {

    public final boolean online;

    public final boolean unmetered;

    public CloudNetState(boolean onLine, boolean notMetered) {
        this.online = onLine;
        this.unmetered = notMetered;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudNetState) || this.online != ((CloudNetState) obj).online || this.unmetered != ((CloudNetState) obj).unmetered) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // For online true and unmetered false: 1231 * 31 + 1237 = 39398.
        return (Boolean.hashCode(this.online) * 31) + Boolean.hashCode(this.unmetered);
    }

    public final String toString() {
        return "CloudNetState(online=" + this.online + ", unmetered=" + this.unmetered + ")";
    }
}

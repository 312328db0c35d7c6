/*
 * Screen-update result carrying an integer rejection code. Two instances are equal exactly when
 * their codes match, and hashCode and toString use only that code.
 */
package app.camera3;

public final class Rejected implements MTPImportScreenUpdater {
    public final int code;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Rejected)) return false;
        Rejected that = (Rejected) other;
        return code == that.code;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(code);
    }

    @Override
    public String toString() {
        return "Rejected(code=" + code + ")";
    }

    public Rejected(int code) {
        this.code = code;
    }
}

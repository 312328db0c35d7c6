/*
 * Wraps a non-null name in a value object whose equality, hash and text form derive only from that
 * name.
 */
package app.codec;

import app.callback.ComposeHelpers;

public final class Encoding {
    public final String name;

    public Encoding(String str) {
        // Rejecting null lets equals and hashCode dereference name without checks.
        if (str == null) {
            throw new NullPointerException("name is null");
        }
        this.name = str;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Encoding) && this.name.equals(((Encoding) obj).name);
        }
        return true;
    }

    public final int hashCode() {
        return this.name.hashCode() ^ 1000003;
    }

    public final String toString() {
        return ComposeHelpers.p(new StringBuilder("Encoding{name=\""), this.name, "\"}");
    }
}

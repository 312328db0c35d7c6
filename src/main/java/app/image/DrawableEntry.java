/*
 * Pairs a BitmapDrawable with a flag saying whether it was sampled, with value equality over both
 * fields.
 */
package app.image;

import android.graphics.drawable.BitmapDrawable;

public final class DrawableEntry {
    public final BitmapDrawable drawable;
    public final boolean isSampled;

    public DrawableEntry(BitmapDrawable drawable, boolean isSampled) {
        this.drawable = drawable;
        this.isSampled = isSampled;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof DrawableEntry) {
                DrawableEntry other = (DrawableEntry) o;
                BitmapDrawable d = other.drawable;
                boolean sampled = this.isSampled;
                // BitmapDrawable does not override equals, so this compares drawable identity: two
                // entries wrapping distinct drawables of the same bitmap are unequal.
                if (!this.drawable.equals(d) || sampled != other.isSampled) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.drawable.hashCode();
        // hash = 31 * drawable hash + flag hash, where Boolean.hashCode gives 1231 for true and
        // 1237 for false.
        return Boolean.hashCode(this.isSampled) + (hash * 31);
    }
}

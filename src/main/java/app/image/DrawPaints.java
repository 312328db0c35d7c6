/*
 * Holds one shared Paint set up with anti-aliasing and bitmap filtering.
 */
package app.image;

import android.graphics.Paint;

public abstract class DrawPaints {
    public static final Paint PAINT;

    static {
        // ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG
        PAINT = new Paint(3);
    }
}

/*
 * Returns every offset unchanged in both directions, so position 5 in the original text is
 * position 5 in the transformed text.
 */
package app.ui.transfer;

import androidx.compose.ui.text.input.OffsetMapping;

public final class IdentityOffsetMapping implements OffsetMapping {
    public final int offset;

    public IdentityOffsetMapping(int offset) {
        this.offset = offset;
    }

    @Override
    public final int originalToTransformed(int offset) {
        int offset2 = this.offset;
        return offset;
    }

    @Override
    public final int transformedToOriginal(int offset) {
        int offset2 = this.offset;
        return offset;
    }
}

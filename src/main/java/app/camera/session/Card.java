/*
 * Immutable value identifying one object by storage, handle and epoch; equality, hashing and the
 * text form all use all three fields.
 */
package app.camera.session;

public final class Card {
    public final long epoch;
    public final long handle;
    public final int storage;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Card)) {
            return false;
        }
        Card card = (Card) o;
        if (this.storage != card.storage) {
            return false;
        }
        if (this.handle != card.handle) {
            return false;
        }
        return this.epoch == card.epoch;
    }

    @Override
    public final int hashCode() {
        // The hash folds each long as its high 32 bits xor its low 32 bits, with multiplier 31:
        // storage 1, handle 2 and epoch 3 give (31+2)*31+3 = 1026.
        int hashCode = Integer.hashCode(this.storage) * 31;
        long j = this.handle;
        int i = (hashCode + ((int) (j ^ (j >>> 32)))) * 31;
        long j2 = this.epoch;
        return i + ((int) (j2 ^ (j2 >>> 32)));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Card(storage=");
        sb.append(this.storage);
        sb.append(", handle=");
        sb.append(this.handle);
        sb.append(", epoch=");
        sb.append(this.epoch);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Arguments come as handle, epoch, storage, an order that differs from the field and toString
     * order.
     */
    public Card(long handle, long epoch, int storage) {
        this.storage = storage;
        this.handle = handle;
        this.epoch = epoch;
    }
}

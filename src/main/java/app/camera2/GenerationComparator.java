/*
 * Comparator whose kind selects one of several tie-break rules applied only when the wrapped
 * comparator returns 0. Each kind casts the elements differently (LibraryObject, IndexedValue of
 * LibraryObject or PhotoInfo, Pair of Thread, or GridPhotoItem), so a caller must pair the kind
 * with matching element types or a ClassCastException follows. Kinds 2 and 4 need the wrapped
 * comparator to be a GenerationComparator itself, which lets rules nest, and kind 5 needs a
 * ThreadPriorityComparator.
 */
package app.camera2;

import java.util.Comparator;

import app.camera.cache.GridPhotoItem;
import app.camera.sony.LibraryObject;
import app.camera.PhotoInfo;
import app.photo.util.ThreadPriorityComparator;

public final class GenerationComparator implements Comparator {
    public final int kind;
    public final Comparator comparator;

    public GenerationComparator(int kind, Comparator comparator) {
        this.kind = kind;
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object o, Object o1) {
        switch (this.kind) {
            // Kind 0: ties are ordered by LibraryObject handle, highest first, because o1's handle
            // is passed first.
            case 0: {
                final int compare = this.comparator.compare(o, o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues((Long) ((LibraryObject) o1).getObjectHandle(), (Long) ((LibraryObject) o).getObjectHandle()) : compare;
            }
            // Kind 1: ties are ordered by the handles of the wrapped LibraryObjects, lowest first.
            case 1: {
                final int compare = this.comparator.compare(o, o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues((Long) ((LibraryObject) ((kotlin.collections.IndexedValue) o).getValue()).getObjectHandle(), (Long) ((LibraryObject) ((kotlin.collections.IndexedValue) o1).getValue()).getObjectHandle()) : compare;
            }
            // Kinds 2 and 4 share one rule: ties keep the lower original index first, so indices 3
            // and 7 compare as negative and equal elements keep their input order.
            case 2: {
                final int compare = ((GenerationComparator) this.comparator).compare(o, o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues((Comparable) ((kotlin.collections.IndexedValue) o).getIndex(), (Comparable) ((kotlin.collections.IndexedValue) o1).getIndex()) : compare;
            }
            // Kind 3: ties compare PhotoInfo handles as unsigned 32-bit values, lowest first, so a
            // handle of -1 sorts after 5.
            case 3: {
                final int compare = this.comparator.compare(o, o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues((long) ((PhotoInfo) ((kotlin.collections.IndexedValue) o).getValue()).getObjectHandle() & 0xffffffffL, (long) ((PhotoInfo) ((kotlin.collections.IndexedValue) o1).getValue()).getObjectHandle() & 0xffffffffL) : compare;
            }
            case 4: {
                final int compare = ((GenerationComparator) this.comparator).compare(o, o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues((Comparable) ((kotlin.collections.IndexedValue) o).getIndex(), (Comparable) ((kotlin.collections.IndexedValue) o1).getIndex()) : compare;
            }
            // Kind 5: ties are ordered by thread name, ascending.
            case 5: {
                final int compare = ((ThreadPriorityComparator) this.comparator).compare((kotlin.Pair) o, (kotlin.Pair) o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues(((Thread) ((kotlin.Pair) o).getFirst()).getName(), ((Thread) ((kotlin.Pair) o1).getFirst()).getName()) : compare;
            }
            // Any other kind: ties are ordered by filename, descending, since o1's filename is
            // passed first.
            default: {
                final int compare = this.comparator.compare(o, o1);
                return compare == 0 ? kotlin.comparisons.ComparisonsKt.compareValues(((GridPhotoItem) o1).getFilename(), ((GridPhotoItem) o).getFilename()) : compare;
            }
        }
    }

    /**
     * Always sets kind 3, whatever comparator is given; the session argument is not stored.
     */
    public GenerationComparator(Comparator comparator, MtpSession session) {
        this.kind = 3;
        this.comparator = comparator;
    }
}

package app.camera2;

import java.util.Comparator;

import app.camera.cache.GridPhotoItem;
import app.camera.sony.LibraryObject;
import app.model.gallery.PhotoInfo;
import app.photo.util.ThreadPriorityComparator;
import sorting.GridItemComparator;

/**
 * kind picks the type the delegate is cast to and how ties are ordered. o and o1 must match that
 * kind's types, or the casts throw.
 */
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
            case 0: {
                final int compare = ((com.google.gson.internal.i) this.comparator).compare(o, o1);
                // On a tie, o1's handle is passed first, which is the reverse of cases 1 to 5.
                return compare == 0 ? a.a_2.j((Long) ((LibraryObject) o1).objectHandle, (Long) ((LibraryObject) o).objectHandle) : compare;
            }
            case 1: {
                final int compare = ((com.google.gson.internal.i) this.comparator).compare(o, o1);
                return compare == 0 ? a.a_2.j((Long) ((LibraryObject) ((h5.n_2) o).d).objectHandle, (Long) ((LibraryObject) ((h5.n_2) o1).d).objectHandle) : compare;
            }
            case 2: {
                final int compare = ((GenerationComparator) this.comparator).compare(o, o1);
                return compare == 0 ? a.a_2.j((Comparable) ((h5.n_2) o).b, (Comparable) ((h5.n_2) o1).b) : compare;
            }
            case 3: {
                final int compare = ((com.google.gson.internal.i) this.comparator).compare(o, o1);
                // Masking keeps the low 32 bits as an unsigned value, so a handle of -1 becomes
                // 4294967295.
                return compare == 0 ? a.a_2.j((long) ((PhotoInfo) ((h5.n_2) o).d).handle & 0xffffffffL, (long) ((PhotoInfo) ((h5.n_2) o1).d).handle & 0xffffffffL) : compare;
            }
            case 4: {
                final int compare = ((GenerationComparator) this.comparator).compare(o, o1);
                return compare == 0 ? a.a_2.j((Comparable) ((h5.n_2) o).b, (Comparable) ((h5.n_2) o1).b) : compare;
            }
            case 5: {
                final int compare = ((ThreadPriorityComparator) this.comparator).compare(o, o1);
                return compare == 0 ? a.a_2.j(((Thread) ((h5.i) o).b).getName(), ((Thread) ((h5.i) o1).b).getName()) : compare;
            }
            // Every kind outside 0 to 5 lands here, with o1's filename passed first.
            default: {
                final int compare = ((GridItemComparator) this.comparator).compare(o, o1);
                return compare == 0 ? a.a_2.j(((GridPhotoItem) o1).filename, ((GridPhotoItem) o).filename) : compare;
            }
        }
    }

    /**
     * The session argument is not stored, and this constructor always builds kind 3.
     */
    public GenerationComparator(com.google.gson.internal.i comparator, MtpSession session) {
        this.kind = 3;
        this.comparator = comparator;
    }
}

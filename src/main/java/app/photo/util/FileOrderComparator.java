package app.photo.util;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

public final class FileOrderComparator implements Comparator {
    public final int kind;

    public FileOrderComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // kind picks the order. Kinds 0, 2 and 3 are the same. 1 is oldest first. 4 is latest date
        // first. 5 is ascending map key.
        switch (this.kind) {
            case 0:
                // Arguments are swapped, so newer files come first; a missing file reads
                // lastModified 0 and ranks as oldest.
                return ComparisonsKt.compareValues(Long.valueOf(((File) obj2).lastModified()), Long.valueOf(((File) obj).lastModified()));
            case 1:
                return ComparisonsKt.compareValues(Long.valueOf(((File) obj).lastModified()), Long.valueOf(((File) obj2).lastModified()));
            case 2:
                return ComparisonsKt.compareValues(Long.valueOf(((File) obj2).lastModified()), Long.valueOf(((File) obj).lastModified()));
            case 3:
                return ComparisonsKt.compareValues(Long.valueOf(((File) obj2).lastModified()), Long.valueOf(((File) obj).lastModified()));
            case 4:
                return ComparisonsKt.compareValues(((LogDateInfo) obj2).getDate(), ((LogDateInfo) obj).getDate());
            case 5:
                return ComparisonsKt.compareValues((String) ((Map.Entry) obj).getKey(), (String) ((Map.Entry) obj2).getKey());
            default:
                // Any other kind sorts numbers largest first, as longs, so fractions are dropped.
                return ComparisonsKt.compareValues(Long.valueOf(((Number) obj2).longValue()), Long.valueOf(((Number) obj).longValue()));
        }
    }
}

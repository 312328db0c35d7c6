package app.transfer2;

import java.io.File;
import java.util.Comparator;

public final class CacheDirComparator implements Comparator {
    // Compares directories by their cancel flag's modification time, second argument first.
    @Override
    public final int compare(Object obj, Object obj2) {
        File file = (File) obj2;
        // lastModified gives 0 when cancel.flag is absent, so such directories compare like the
        // oldest.
        Long lastModified = new File(file, "cancel.flag").lastModified();
        File file2 = (File) obj;
        return kotlin.comparisons.ComparisonsKt.compareValues(lastModified, new File(file2, "cancel.flag").lastModified());
    }
}

/*
 * Comparator with two modes picked by variant. 0 orders VersionInfo objects by version, newest
 * first. Any other value orders EnumeratedUsbDevice objects by device name, ascending.
 */
package app.camera3;

import com.example.paimalink.model.VersionInfo;

import java.util.Comparator;

public final class VersionComparator implements Comparator {
    public final int variant;

    public VersionComparator(int variant) {
        this.variant = variant;
    }

    @Override
    public final int compare(Object first, Object second) {
        int i = this.variant;
        switch (i) {
            case 0:
                // Passing second before first reverses the natural order. compareValues places
                // null before any non-null value.
                return kotlin.comparisons.ComparisonsKt.compareValues(((VersionInfo) second).getVersion(), ((VersionInfo) first).getVersion());
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EnumeratedUsbDevice) first).getDeviceName(), ((EnumeratedUsbDevice) second).getDeviceName());
        }
    }
}

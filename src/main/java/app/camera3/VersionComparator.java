package app.camera3;

import com.example.paimalink.model.VersionInfo;

import java.util.Comparator;

/**
 * Variant 0 compares VersionInfo items; any other variant compares EnumeratedUsbDevice names;
 * other types throw ClassCastException.
 */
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
                // Swapped arguments reverse the order relative to the device-name ordering below.
                return a.a_2.j(((VersionInfo) second).getVersion(), ((VersionInfo) first).getVersion());
            default:
                return a.a_2.j(((EnumeratedUsbDevice) first).deviceName, ((EnumeratedUsbDevice) second).deviceName);
        }
    }
}

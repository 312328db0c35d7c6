/*
 * Minimal iterable type whose only operation returns an Iterator.
 */
package seq;

import java.util.Iterator;

public interface Sequence {
    Iterator iterator();
}

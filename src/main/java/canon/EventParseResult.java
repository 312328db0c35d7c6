/*
 * An immutable result of parsing events: a list of records plus a flag that marks malformed input.
 * Equality compares the lists element by element through ArrayList.equals and also compares the
 * flag.
 */
package canon;

import java.util.ArrayList;

public final class EventParseResult {
    public final boolean malformed;
    public final ArrayList records;

    public EventParseResult(ArrayList records, boolean malformed) {
        this.records = records;
        this.malformed = malformed;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof EventParseResult) {
                EventParseResult eventParseResult = (EventParseResult) obj;
                if (this.records.equals(eventParseResult.records) && this.malformed == eventParseResult.malformed) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The list hash is multiplied by 31 and the flag hash is added. An empty list hashes to 1,
        // so an empty, well-formed result gives 31 + 1237 = 1268.
        return Boolean.hashCode(this.malformed) + (this.records.hashCode() * 31);
    }

    public final String toString() {
        return "CanonEventParseResult(records=" + this.records + ", malformed=" + this.malformed + ")";
    }
}

/*
 * An IllegalStateException subtype built from a message string alone.
 */
package app.transfer2;

public final class NetworkStateException extends IllegalStateException {
    public NetworkStateException(String error) {
        super(error);
    }
}

/*
 * Empty interface that declares no methods.
 */
package app.camera3;

public interface TransferListener {
}

/*
 * Idle download state, exposed as a single shared instance named idle.
 */
package app.download;

public final class Idle extends DownloadState {
  public static final Idle idle = new Idle();
}

/*
 * Paused download state with two distinct shared instances, one per waiting reason.
 */
package app.download;

public final class Paused extends DownloadState {
  public static final Paused waitingForNetwork = new Paused();
  public static final Paused waitingForStorage = new Paused();
}

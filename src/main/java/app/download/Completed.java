/*
 * Download state for a finished job, shared through one static instance.
 */
package app.download;

public final class Completed extends DownloadState {
  public static final Completed instance = new Completed();
}

/*
 * Download state carrying the progress value, bytes done and total bytes of a running job. Two
 * instances are equal only when all three numbers match, and hashCode and toString are built from
 * the same three fields.
 */
package app.download;

/**
 * A [DownloadState] indicating that the job is currently downloading, and providing some
 * download progress information.
 *
 * @param progress 下载进度
 * @param downloadedSize 已完成下载文件大小
 * @param totalSize 下载文件总大小
 */
public final class Downloading extends DownloadState {
  public final int progress;
  public final long downloadedSize;
  public final long totalSize;

  /**
   * Parameter order (downloadedSize, totalSize, progress) differs from the field order, so callers
   * must pass progress last or the values end up in the wrong fields.
   */
  public Downloading(
          long downloadedSize,
          long totalSize,
          int progress) {
    this.progress = progress;
    this.downloadedSize = downloadedSize;
    this.totalSize = totalSize;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Downloading)) {
      return false;
    }
    Downloading that = (Downloading) o;
    if (progress != that.progress) {
      return false;
    }
    if (downloadedSize != that.downloadedSize) {
      return false;
    }
    return totalSize == that.totalSize;
  }

  @Override
  public int hashCode() {
    // Hash chains the same three fields that equals compares, with the usual 31 multiplier, so
    // equal states always hash alike.
    int result = Integer.hashCode(progress);
    result = 31 * result + Long.hashCode(downloadedSize);
    result = 31 * result + Long.hashCode(totalSize);
    return result;
  }

  @Override
  public String toString() {
    return "Downloading(progress=" +
            progress +
            ", downloadedSize=" +
            downloadedSize +
            ", totalSize=" +
            totalSize +
            ")";
  }
}

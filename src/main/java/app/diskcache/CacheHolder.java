/*
 * Builds a DiskJournal from the size limit, file system, directory and dispatcher, and keeps it
 * alongside the file system it was given.
 */
package app.diskcache;

import kotlinx.coroutines.CoroutineDispatcher;
import okio.FileSystem;
import okio.Path;

public final class CacheHolder {
   public final DiskJournal cache;
   public final FileSystem fileSystem;

   public CacheHolder(long maxSizeInBytes, FileSystem fileSystem, Path directory, CoroutineDispatcher dispatcher) {
      super();
      this.fileSystem = fileSystem;
      this.cache = new DiskJournal(maxSizeInBytes, fileSystem, directory, dispatcher);
   }
}

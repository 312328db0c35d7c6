package app.diskcache;

import d7.o;
import d7.z;

import app.data.store.u;

public final class CacheHolder {
   public final DiskJournal cache;
   public final o fileSystem;

   /**
    * The journal and this holder share one file system instance.
    */
   public CacheHolder(long maxSizeInBytes, o fileSystem, z directory, u dispatcher) {
      super();
      this.fileSystem = fileSystem;
      this.cache = new DiskJournal(maxSizeInBytes, fileSystem, directory, dispatcher);
   }
}

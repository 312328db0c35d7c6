/*
 * A reader's handle on a DiskLruEntry. Closing it releases the entry's lock once, under the
 * cache's monitor.
 */
package app.diskcache;

import java.io.Closeable;

public final class Snapshot implements Closeable {
   public final DiskJournal cache;
   public final DiskLruEntry entry;
   public boolean closed;

   public Snapshot(DiskJournal cache, DiskLruEntry entry) {
      super();
      this.cache = cache;
      this.entry = entry;
   }

   @Override
   public final void close() {
      // closed makes repeat calls no-ops, so lockCount drops at most once per snapshot.
      if (!this.closed) {
         this.closed = true;
         DiskJournal cache = this.cache;
         synchronized(cache) {
            DiskLruEntry entry = this.entry;
            int tmpInt = --entry.lockCount;
            // The last reader of an entry marked zombie evicts it.
            if (tmpInt == 0 && entry.zombie) {
               DiskJournal.Companion log = DiskJournal.Companion;
               DiskJournal journal = this.cache;
               journal.evict(this.entry);
            }
         }
      }
   }
}

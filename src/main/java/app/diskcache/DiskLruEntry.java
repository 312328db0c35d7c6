/*
 * One cache entry keyed by a string, with two value slots. Each slot has a clean file, a dirty
 * temp file in the journal's directory and a length. snapshot hands out a Snapshot only when the
 * entry is readable, not being edited and not a zombie, and it counts readers in lockCount.
 */
package app.diskcache;

import okio.Path;

import java.io.IOException;
import java.util.ArrayList;

public final class DiskLruEntry {
   public final String key;
   public final long[] lengths;
   public final ArrayList cleanFiles;
   public final ArrayList dirtyFiles;
   public boolean readable;
   public Editor currentEditor;
   public boolean zombie;
   public int lockCount;
   public final DiskJournal cache;

   public DiskLruEntry(DiskJournal cache, String key) {
      super();
      this.cache = cache;
      this.key = key;
      lengths = new long[2];
      cleanFiles = new ArrayList(2);
      dirtyFiles = new ArrayList(2);

      StringBuilder fileBuilder = new StringBuilder(key).append('.');
      int truncateLength = fileBuilder.length();

      // For key k this yields clean files k.0 and k.1 and dirty files k.0.tmp and k.1.tmp.
      // Truncating back to "k." resets the builder between slots.
      for(int i = 0; i < 2; i++) {
         fileBuilder.append(i);
         this.cleanFiles.add(this.cache.directory.resolve(fileBuilder.toString()));
         fileBuilder.append(".tmp");
         this.dirtyFiles.add(this.cache.directory.resolve(fileBuilder.toString()));
         fileBuilder.setLength(truncateLength);
      }
   }

   public final Snapshot snapshot() throws IOException {
      if (!this.readable || this.currentEditor != null || this.zombie) {
         return null;
      } else {
         ArrayList sources = this.cleanFiles;
         int i = 0;

         for(int sourcesSize = sources.size(); i < sourcesSize; ++i) {
            Path file = (Path)sources.get(i);
            // A missing clean file means the entry can't be served, so it is evicted and null is
            // returned; any IOException from eviction is ignored.
            if (!this.cache.fileSystem.exists(file)) {
               try {
                  // lets the catch clause compile when evict does not declare IOException
                  if (false) {
                     throw (IOException)null;
                  }
                  DiskJournal journal = this.cache;
                  journal.evict(this);
               } catch (IOException ignored) {
               }
               return null;
            }
         }

         // Counts this reader. Snapshot.close decrements the count and evicts a zombie entry when
         // it reaches zero.
         ++this.lockCount;
         return new Snapshot(this.cache, this);
      }
   }
}

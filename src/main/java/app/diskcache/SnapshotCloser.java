/*
 * A Closeable that forwards close to the Snapshot it wraps, releasing that snapshot's hold on its
 * entry.
 */
package app.diskcache;

import java.io.Closeable;

public final class SnapshotCloser implements Closeable {
   public final Snapshot snapshot;

   public SnapshotCloser(Snapshot snapshot) {
      super();
      this.snapshot = snapshot;
   }

   @Override
   public final void close() {
      Snapshot snapshot = this.snapshot;
      snapshot.close();
   }
}

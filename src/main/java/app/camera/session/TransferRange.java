package app.camera.session;

/**
 * Holds mutable progress for one start-to-end range. done, job and attempts begin as false, null
 * and zero.
 */
public final class TransferRange {
   public final long start;
   public final long end;
   public boolean done;
   public kotlinx.coroutines.Job job;
   public int attempts;

   public TransferRange(long start, long end) {
      super();
      this.start = start;
      this.end = end;
   }
}

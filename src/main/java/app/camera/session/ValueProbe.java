/*
 * A zero-argument check that reports whether a captured session is still current. It is true only
 * when the session's generation equals the captured id, its transport is not dead, and the
 * captured job is null or active. The two constructors differ only in argument order and the kind
 * they record, and both branches of invoke compute the same test.
 */
package app.camera.session;

import kotlin.jvm.functions.Function0;

public final class ValueProbe implements Function0 {
   public final int kind;
   public final long sessionId;
   public final kotlinx.coroutines.Job job;
   public final SonyCameraManager session;

   public ValueProbe(long sessionId, SonyCameraManager session, kotlinx.coroutines.Job job) {
      this.sessionId = sessionId;
      this.session = session;
      this.job = job;
      this.kind = 1;
   }

   @Override
   public final Object invoke() {
      switch(kind) {
         case 1:
            long generation = this.sessionId;
            CameraManager camera = this.session;
            kotlinx.coroutines.Job job = this.job;
            // Short-circuits, so a stale generation skips the transport and job checks; a null job
            // counts as active.
            return generation == camera.getGeneration() && !camera.isTransportDead() && (job == null || job.isActive());
         default:
            CameraManager cam = this.session;
            long sessionGen = this.sessionId;
            kotlinx.coroutines.Job j = this.job;
            return cam.getGeneration() == sessionGen && !cam.isTransportDead() && (j == null || j.isActive());
      }
   }

   public ValueProbe(SonyCameraManager session, long sessionId, kotlinx.coroutines.Job job) {
      this.kind = 0;
      this.session = session;
      this.sessionId = sessionId;
      this.job = job;
   }
}

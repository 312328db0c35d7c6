package app.camera.session;

import java.io.Serializable;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigResume extends ContinuationImpl {
   public final LumixCameraSession owner;
   public Object result;
   public int label;
   public Integer slot;
   public Object first;
   public Object second;
   public Object third;
   public boolean flagA;
   public Object fourth;
   public boolean flagB;
   public LumixCameraSession camera;
   public Serializable key;
   public boolean flagC;

   public ConfigResume(LumixCameraSession owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so resolveSlots continues at label with slot, key, the
      // three flags and the four held values kept in this frame.
      this.label |= Integer.MIN_VALUE;
      LumixCameraSession session = this.owner;
      return session.resolveSlots(false, false, null, false, this);
   }
}

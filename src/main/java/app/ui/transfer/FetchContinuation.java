/*
 * Carries the state of a suspended retransmitTemplates call and resumes it. Context and items hold
 * values across the suspension, label holds the state-machine position, and result receives the
 * value the call resumes with.
 */
package app.ui.transfer;

import android.content.Context;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public Context context;
   public List items;

   public FetchContinuation(Continuation completion) {
      super(completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks the continuation as resumed before re-entering the suspend function
      label |= Integer.MIN_VALUE;
      return TemplatePickerComponentsKt.retransmitTemplates(null, null, null, null, this);
   }
}

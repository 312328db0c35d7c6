package app.ui.transfer;

import android.content.Context;

import java.util.List;

import l5.e;
import n5.c_2;

/**
 * This keeps context and items across a suspension of retransmitTemplates. Resuming re-enters that
 * function with this object.
 */
public final class FetchContinuation extends c_2 {
   public int label;
   public Object result;
   public Context context;
   public List items;

   public FetchContinuation(e completion) {
      super(completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks the continuation as resumed before re-entering the suspend function
      label |= Integer.MIN_VALUE;
      return TemplatePickerComponents.retransmitTemplates(null, null, null, null, this);
   }
}

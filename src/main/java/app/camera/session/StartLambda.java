/*
 * A one-argument suspend lambda whose body only rethrows a failed result and returns Unit. invoke
 * builds a fresh instance through create for the given continuation and runs that instance's body
 * at once.
 */
package app.camera.session;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class StartLambda extends SuspendLambda implements Function1<Object, Object> {
   @Override
   public final Continuation create(Continuation completion) {
      return (Continuation)(new StartLambda(1, completion));
   }

   @Override
   public final Object invoke(Object completion) {
      StartLambda lambda = (StartLambda)this.create((Continuation)completion);
      Unit unit = Unit.INSTANCE;
      // The body runs directly with Unit rather than through resumeWith. Its return value is
      // dropped because the body always returns Unit and never suspends.
      lambda.invokeSuspend(unit);
      return unit;
   }

   public StartLambda(int arity, Continuation completion) {
      super(arity, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // Rethrows if result holds a failure; the Unit passed from invoke lets it through.
      kotlin.ResultKt.throwOnFailure(result);
      Unit unit = Unit.INSTANCE;
      return unit;
   }
}

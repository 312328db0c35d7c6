/*
 * Suspension frame for SonySessionBootstrapAction.execute. It keeps that function's locals alive
 * across suspension points, and invokeSuspend re-enters execute with this frame so the function
 * resumes at the step recorded in label.
 */
package app.camera.sony;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class BatchContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  /**
   * The iterator, next and cache fields, along with value1 to value9 and temp, hold execute's
   * locals while it is suspended.
   */
  public Iterator iterator;
  public SonySessionBootstrapAction next;
  public LinkedHashMap cache;
  public Object value1;
  public Object value2;
  public Object value3;
  public Object value4;
  public Object value5;
  public Object value6;
  public Object value7;
  public Object value8;
  public Object value9;
  public Object result;
  public Object temp;
  public int label;
  public final SonySessionBootstrapAction owner;
  
  public BatchContinuation(SonySessionBootstrapAction paramSonySessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonySessionBootstrapAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    // Setting the sign bit marks the call as a resumption, so execute reuses this frame instead of
    // wrapping a new one.
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}

/*
 * Suspension frame for the static PtpSupportKt.enumerateObjects. The options deque, writer and
 * reader functions, the pending set, the cache map, the deadline, the start time and the retry,
 * page and attempt counters preserve the paging loop's state while it is suspended.
 */
package app.camera.sony;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class TransferContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public kotlin.collections.ArrayDeque options;
  public kotlin.jvm.functions.Function1 writer;
  public LinkedHashSet pending;
  public kotlin.jvm.functions.Function3 reader;
  public LinkedHashMap cache;
  public long deadline;
  public int retryCount;
  public int pageCount;
  public int incoming;
  public int limit;
  public long startTime;
  public int attempt;
  public Object result;
  public int label;
  
  public TransferContinuation(kotlin.coroutines.Continuation paramContinuation)
  {
    super(paramContinuation);
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    // The sign bit marks a resumption, so enumerateObjects continues from this frame.
    label |= 0x80000000;
    return PtpSupportKt.enumerateObjects(null, 0, 0, null, null, this);
  }
}

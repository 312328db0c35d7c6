/*
 * Suspension frame for GalleryRepository.enumerate. Its iterator, pending set, codes array and the
 * count, index and total counters keep the loop's position while the function is suspended, and
 * invokeSuspend re-enters enumerate with this frame.
 */
package app.camera.sony;

import app.channel.CommandChannel;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class EnumerateContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public GalleryRepository stage;
  public CommandChannel device;
  public Iterator iterator;
  public LinkedHashSet pending;
  public int count;
  public int[] codes;
  public int index;
  public int total;
  public Object result;
  public int label;
  public EnumerateContinuation(GalleryRepository paramGalleryRepository, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramGalleryRepository;
  }
  
  /**
   * The constructor above assigns this field even though it is declared after it, and final ties
   * each frame to one repository.
   */
  public final GalleryRepository owner;
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    // The sign bit tells enumerate that this is a resumption, not a fresh call.
    label |= 0x80000000;
    return owner.enumerate(null, this);
  }
}

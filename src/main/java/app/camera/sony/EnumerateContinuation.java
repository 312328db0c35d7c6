package app.camera.sony;

import app.channel.CommandChannel;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class EnumerateContinuation
  extends n5.c_2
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
  public EnumerateContinuation(GalleryRepository paramGalleryRepository, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramGalleryRepository;
  }
  
  public final GalleryRepository owner;
  
  /**
   * Re-enters GalleryRepository.enumerate with a null first argument; label's sign bit marks the
   * resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.enumerate(null, this);
  }
}

/*
 * Suspension frame for DeviceProps.fetch. stage keeps the owner reference across a suspension, and
 * invokeSuspend re-enters fetch with this frame after setting label's sign bit.
 */
package app.camera.sony;

public final class FetchContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public DeviceProps stage;
  public Object result;
  public int label;
  public final DeviceProps owner;
  
  public FetchContinuation(DeviceProps paramDeviceProps, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramDeviceProps;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.fetch(null, this);
  }
}

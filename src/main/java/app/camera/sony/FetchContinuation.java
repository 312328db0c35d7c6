package app.camera.sony;

public final class FetchContinuation
  extends n5.c_2
{
  public DeviceProps stage;
  public Object result;
  public int label;
  public final DeviceProps owner;
  
  public FetchContinuation(DeviceProps paramDeviceProps, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramDeviceProps;
  }
  
  /**
   * Re-enters DeviceProps.fetch with a null first argument; label's sign bit marks the resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.fetch(null, this);
  }
}

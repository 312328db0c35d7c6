/*
 * Builds ordinal lookup tables used by switch statements over UsbMode, UsbPersonality and
 * ConnectMode. Every slot starts at 0, which a switch treats as no matching case, and only the
 * listed ordinals receive case numbers 1, 2, 3 and so on.
 */
package app.camera.sony;

// Ordinal lookup tables for switches over the Sony enums.
public abstract class ProtocolSwitchMap
{
  /**
   * Maps UsbMode ordinals to case numbers. Only ordinal 2 maps to 1, and every other ordinal stays
   * 0.
   */
  public static final int[] TRANSFER_STATE_MAP;
  
  static
  {
    int[] stateMap = new int[UsbMode.values().length];
    try
    {
      stateMap[2] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    TRANSFER_STATE_MAP = stateMap;
    int[] modeMap = new int[UsbPersonality.values().length];
    try
    {
      modeMap[0] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      UsbPersonality localMtpTransferMode = UsbPersonality.STANDARD_MTP;
      modeMap[1] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      UsbPersonality localMtpTransferMode = UsbPersonality.STANDARD_MTP;
      modeMap[2] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    int[] protocolMap = new int[ConnectMode.values().length];
    try
    {
      protocolMap[0] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      ConnectMode localConnectionProtocol = ConnectMode.PTP;
      protocolMap[1] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      ConnectMode localConnectionProtocol = ConnectMode.PTP;
      protocolMap[2] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      ConnectMode localConnectionProtocol = ConnectMode.PTP;
      protocolMap[3] = 4;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
  }
}

/*
 * PTP-specific subtype of CameraHandoffException that passes both strings unchanged to its
 * superclass.
 */
package app.camera.sony;

import camera.ptp.CameraHandoffException;

public final class PtpError
  extends CameraHandoffException
{
  public PtpError(String paramString1, String paramString2)
  {
    super(paramString1, paramString2);
  }
}

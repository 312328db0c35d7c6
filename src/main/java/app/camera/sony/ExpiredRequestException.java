/*
 * Checked exception that ShotTimeout.remainingDelayMs throws when its request window is no longer
 * open.
 */
package app.camera.sony;

public final class ExpiredRequestException
  extends Exception
{
  public ExpiredRequestException()
  {
    super("Sony照片请求已过期或连接已变化");
  }
}

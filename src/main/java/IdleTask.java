/*
 * Reports Bluetooth as available when a local device can be obtained, treating anything thrown as
 * unavailable; run does nothing.
 */
import javax.bluetooth.LocalDevice;

public final class IdleTask implements Runnable
{

	public static final boolean isBluetoothOn()
	{
		try
		{
			return LocalDevice.getLocalDevice() != null;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	public final void run()
	{

	}

}

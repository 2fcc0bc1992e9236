public final class IdleTask implements Runnable
{

	public static final boolean isDebug()
	{
		return false;
	}

	public final void run()
	{

	}

}

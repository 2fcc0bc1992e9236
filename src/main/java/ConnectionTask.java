public final class ConnectionTask implements Runnable
{
	private static ConnectionTask instance;

	private ConnectionTask()
	{
	}

	public final boolean onResult(int stateCode, String message,
			GameScreen2 screen)
	{
		return false;
	}

	public final boolean onRequest(String s, GameScreen2 screen)
	{
		return false;
	}

	public final void run()
	{

	}

	//单例模式返回
	public static final ConnectionTask getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectionTask();
		}
		return instance;
	}
}

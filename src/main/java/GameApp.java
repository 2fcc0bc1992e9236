import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameApp extends GameScreen
{
	private byte pendingScreen = 0;
	public static final char[] emptyChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-'!? ".toCharArray();
	public static final byte[] emptyBytes = parseDigits("99999999599999999999999999999999999975596");
	public static final char[] charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&\'()*+,-./:;<=>[\\]^_{|}~? "
			.toCharArray();
	public static final byte[] keyBytes = parseDigits("666666663663866666666686667777777777778777777777877766666666663555553555535353355555555535554");
	public static final char[] digitChars = "0123456789m-".toCharArray();
	public static final byte[] keyBytesB = parseDigits("888888888896");
	public static BitmapFont smallFont;
	public static BitmapFont mainFont;
	public static BitmapFont digitFont;

	//分数相关
	public byte scoreCount = 5;
	public short[] scores = {
			5000, 4000, 3000, 2000, 1000
	};
	public String[] names = {
			"ALPHA", "BRAVO", "DELTA", "GAMMA", "SIGMA"
	};
	//当前分数
	public static int score;
	//上一个屏幕ID
	public static byte lastScreen = 0;

	public GameApp(MIDlet midlet, byte startScreen, short imageCount, short soundCount)
	{
		super(midlet, imageCount, soundCount);

		//加载分数
		loadHighScores();
		//创建状态数组
		states = new SpriteListener[13];
		smallFont = new BitmapFont((short) 22, emptyBytes, (byte) 20, emptyChars);
		mainFont = new BitmapFont((short) 21, keyBytes, (byte) 9, charset);
		digitFont = new BitmapFont((short) 47, keyBytesB, (byte) 11, digitChars);
		smallFont.setSpacing(1);
		setFrameDelay(85);

		setScreen(startScreen);
		getSheet().setCached(true);
	}

	public final synchronized void setScreen(byte paramByte)
	{
		lastScreen = this.stateIndex;
		if (states[this.stateIndex] != null)
		{
			states[this.stateIndex].stop();
		}
		if (pendingScreen != 1)
		{
			states[this.stateIndex] = null;
		}
		stateIndex = paramByte;
		if (pendingScreen != 2)
		{
			switch (paramByte)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 12:
					if (states[paramByte] == null)
					{
						states[paramByte] = new GameMenu(this);
					}
					else
					{
						((GameMenu) states[paramByte]).reset2();
					}
					break;
				case 11:
					states[paramByte] = new GameScreen2(this);
					break;
			}
		}
		states[paramByte].start();
	}

	public final void setPendingScreen(byte paramInt)
	{
		pendingScreen = paramInt;
	}

	public final int getPendingScreen()
	{
		return pendingScreen;
	}

	public final void loadHighScores()
	{
		loadImages();
	}

	private void loadImages()
	{
		if (ByteCodec.exists("HighScore"))
		{
			for (int i = 0; i < scoreCount; ++i)
			{
				try
				{
					DataInputStream localDataInputStream = new DataInputStream(
							new ByteArrayInputStream(ByteCodec.readRecord(
									"HighScore", i + 1)));
					names[i] = localDataInputStream.readUTF();
					scores[i] = localDataInputStream.readShort();
				}
				catch (Exception localException)
				{
				}
			}
		}
		else
		{
			ByteCodec.deleteRecord("HighScore");
			for (int j = 0; j < scoreCount; ++j)
			{
				try
				{
					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream localDataOutputStream;
					(localDataOutputStream = new DataOutputStream(
							localByteArrayOutputStream)).writeUTF(names[j]);
					localDataOutputStream.writeShort(scores[j]);
					ByteCodec.writeRecord("HighScore",
							localByteArrayOutputStream.toByteArray());
					localByteArrayOutputStream.close();
					localDataOutputStream.flush();
				}
				catch (Exception localException1)
				{
				}
			}
		}
	}

	public final boolean qualifiesForHighScore()
	{
		if (score >= scores[scoreCount - 1])
		{
			return true;
		}
		return false;
	}

	public final boolean addHighScore(String paramString)
	{
		if (qualifiesForHighScore())
		{
			int j;
			for (j = 0; score < scores[j]; ++j)
			{
				;
			}
			for (int i = scoreCount - 1; i >= j; --i)
			{
				try
				{
					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream localDataOutputStream = new DataOutputStream(
							localByteArrayOutputStream);
					if (i != j)
					{
						scores[i] = scores[i - 1];
						names[i] = names[i - 1];
					}
					else
					{
						scores[i] = (short) score;
						names[i] = paramString;
					}
					localDataOutputStream.writeUTF(names[i]);
					localDataOutputStream.writeShort(scores[i]);
					ByteCodec.writeRecord("HighScore", i + 1,
							localByteArrayOutputStream.toByteArray());
					localByteArrayOutputStream.close();
					localDataOutputStream.flush();
				}
				catch (Exception localException)
				{
				}
			}
			return true;
		}
		return false;
	}

	public static final byte[] parseDigits(String paramString)
	{
		int j;
		byte[] arrayOfByte = new byte[j = paramString.length()];
		int i = j;
		while (--i >= 0)
		{
			arrayOfByte[i] = (byte) (paramString.charAt(i) - '0');
		}
		return arrayOfByte;
	}

	public static final byte[] loadStages()
	{
		byte[] arrayOfByte = {
				0, 1, 1, 1, 1, 1, 1, 1, 1
		};
		if (ByteCodec.exists("Stage"))
		{
			try
			{
				DataInputStream localDataInputStream = new DataInputStream(
						new ByteArrayInputStream(ByteCodec.readRecord("Stage",
								1)));
				for (int i = 0; i < arrayOfByte.length; ++i)
				{
					arrayOfByte[i] = localDataInputStream.readByte();
				}
			}
			catch (Exception localException)
			{
			}
		}
		else
		{
			ByteCodec.deleteRecord("Stage");
			try
			{
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream localDataOutputStream = new DataOutputStream(
						localByteArrayOutputStream);
				for (int j = 0; j < arrayOfByte.length; ++j)
				{
					localDataOutputStream.writeByte(arrayOfByte[j]);
				}
				ByteCodec.writeRecord("Stage",
						localByteArrayOutputStream.toByteArray());
				localByteArrayOutputStream.close();
				localDataOutputStream.flush();
			}
			catch (Exception localException1)
			{
			}
		}
		return arrayOfByte;
	}

	public static final void saveStages(byte[] paramArrayOfByte)
	{
		try
		{
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream localDataOutputStream = new DataOutputStream(
					localByteArrayOutputStream);
			for (int i = 0; i < paramArrayOfByte.length; ++i)
			{
				localDataOutputStream.writeByte(paramArrayOfByte[i]);
			}
			ByteCodec.writeRecord("Stage", 1,
					localByteArrayOutputStream.toByteArray());
			localByteArrayOutputStream.close();
			localDataOutputStream.flush();
		}
		catch (Exception localException)
		{
		}
	}
}

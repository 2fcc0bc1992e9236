/*
 * Top screen of the game: builds three bitmap fonts from character tables whose widths come from
 * digit strings, switches between thirteen screen objects, and keeps a five-entry high score table
 * and a nine-byte stage list in record stores through ByteCodec. setScreen stops the current
 * screen and creates or restarts the next one, with pendingScreen changing what is kept. Loading a
 * store that does not exist yet writes the defaults into it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameApp extends GameScreen
{
	/**
	 * 1 keeps the object of the screen being left in its slot; 2 skips creating or restarting the
	 * next one, so that slot must already hold an object.
	 */
	private byte pendingScreen = 0;
	public static final char[] largeFontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-'!? ".toCharArray();
	/**
	 * The n-th digit is the width of the n-th character in largeFontChars; the main and digit
	 * tables pair up the same way.
	 */
	public static final byte[] largeFontWidths = parseDigits("99999999599999999999999999999999999975596");
	public static final char[] mainFontChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&\'()*+,-./:;<=>[\\]^_{|}~? "
			.toCharArray();
	public static final byte[] mainFontWidths = parseDigits("666666663663866666666686667777777777778777777777877766666666663555553555535353355555555535554");
	public static final char[] digitFontChars = "0123456789m-".toCharArray();
	public static final byte[] digitFontWidths = parseDigits("888888888896");
	public static BitmapFont largeFont;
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
		largeFont = new BitmapFont((short) 22, largeFontWidths, (byte) 20, largeFontChars);
		mainFont = new BitmapFont((short) 21, mainFontWidths, (byte) 9, mainFontChars);
		digitFont = new BitmapFont((short) 47, digitFontWidths, (byte) 11, digitFontChars);
		largeFont.setSpacing(1);
		setFrameDelay(85);

		setScreen(startScreen);
		getSheet().setCached(true);
	}

	public final synchronized void setScreen(byte screen)
	{
		// Recorded before stateIndex changes so it names the screen being left.
		lastScreen = this.stateIndex;
		if (states[this.stateIndex] != null)
		{
			states[this.stateIndex].stop();
		}
		if (pendingScreen != 1)
		{
			states[this.stateIndex] = null;
		}
		stateIndex = screen;
		if (pendingScreen != 2)
		{
			// Screens 0 to 10 and 12 each use a GameMenu, restarted when one is kept; 11 always
			// gets a fresh GameScreen2.
			switch (screen)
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
					if (states[screen] == null)
					{
						states[screen] = new GameMenu(this);
					}
					else
					{
						((GameMenu) states[screen]).restart();
					}
					break;
				case 11:
					states[screen] = new GameScreen2(this);
					break;
			}
		}
		states[screen].start();
	}

	public final void setPendingScreen(byte screen)
	{
		pendingScreen = screen;
	}

	public final int getPendingScreen()
	{
		return pendingScreen;
	}

	public final void loadHighScores()
	{
		loadScoreRecords();
	}

	private void loadScoreRecords()
	{
		// Record i + 1 holds entry i as a UTF name then a short score; an unreadable record leaves
		// that default in place.
		if (ByteCodec.exists("HighScore"))
		{
			for (int i = 0; i < scoreCount; ++i)
			{
				try
				{
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(ByteCodec.readRecord(
									"HighScore", i + 1)));
					names[i] = in.readUTF();
					scores[i] = in.readShort();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			// A missing store is created with the defaults, one record per entry in rank order.
			ByteCodec.deleteRecord("HighScore");
			for (int j = 0; j < scoreCount; ++j)
			{
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(
							bytes);
					out.writeUTF(names[j]);
					out.writeShort(scores[j]);
					ByteCodec.writeRecord("HighScore",
							bytes.toByteArray());
					bytes.close();
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public final boolean qualifiesForHighScore()
	{
		// A tie with the lowest entry also qualifies.
		if (score >= scores[scoreCount - 1])
		{
			return true;
		}
		return false;
	}

	public final boolean addHighScore(String name)
	{
		if (qualifiesForHighScore())
		{
			int j;
			// Finds the first entry the score reaches: with scores 5000 to 1000, a score of 3500
			// gives j = 2, and qualifiesForHighScore makes sure the loop stops by the last index.
			for (j = 0; score < scores[j]; ++j)
			{
				;
			}
			// Works upward from the bottom so each row copies the row above before that row
			// changes; with j = 2, rows 4 and 3 shift down, row 2 gets the new score and the old
			// 1000 drops out, each changed row being rewritten to record i + 1.
			for (int i = scoreCount - 1; i >= j; --i)
			{
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(
							bytes);
					if (i != j)
					{
						scores[i] = scores[i - 1];
						names[i] = names[i - 1];
					}
					else
					{
						scores[i] = (short) score;
						names[i] = name;
					}
					out.writeUTF(names[i]);
					out.writeShort(scores[i]);
					ByteCodec.writeRecord("HighScore", i + 1,
							bytes.toByteArray());
					bytes.close();
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
			return true;
		}
		return false;
	}

	public static final byte[] parseDigits(String digits)
	{
		byte[] values = new byte[digits.length()];
		int i = values.length;
		while (--i >= 0)
		{
			// Each character minus '0' becomes one value, so "96" gives {9, 6}.
			values[i] = (byte) (digits.charAt(i) - '0');
		}
		return values;
	}

	public static final byte[] loadStages()
	{
		// Defaults used when no store exists; if a read fails partway, the values already read
		// stay.
		byte[] stages = {
				0, 1, 1, 1, 1, 1, 1, 1, 1
		};
		if (ByteCodec.exists("Stage"))
		{
			try
			{
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(ByteCodec.readRecord("Stage",
								1)));
				for (int i = 0; i < stages.length; ++i)
				{
					stages[i] = in.readByte();
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// The defaults are written as a single record of one byte per stage.
			ByteCodec.deleteRecord("Stage");
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(
						bytes);
				for (int j = 0; j < stages.length; ++j)
				{
					out.writeByte(stages[j]);
				}
				ByteCodec.writeRecord("Stage",
						bytes.toByteArray());
				bytes.close();
				out.flush();
			}
			catch (Exception e)
			{
			}
		}
		return stages;
	}

	public static final void saveStages(byte[] stages)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					bytes);
			for (int i = 0; i < stages.length; ++i)
			{
				out.writeByte(stages[i]);
			}
			// Overwrites record 1, the record loadStages reads, with one byte per entry.
			ByteCodec.writeRecord("Stage", 1,
					bytes.toByteArray());
			bytes.close();
			out.flush();
		}
		catch (Exception e)
		{
		}
	}
}

import java.io.DataInputStream;
import java.io.InputStream;

public final class Util
{

	public static final DataInputStream openStream(String name)
	{
		InputStream in = Util.class.getResourceAsStream(name);
		// A missing resource returns null instead of throwing, so callers must check.
		if (in == null)
		{
			return null;
		}
		return new DataInputStream(in);
	}

	public static final int toInt(byte b0, byte b1, byte b2, byte b3)
	{
		// Masking stops sign extension, so byte -1 adds 255 instead of setting every bit; b0
		// becomes the high byte.
		return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
	}

	public static final byte[] toBytes(int value)
	{
		// Big-endian: index 0 is the high byte, which toInt reverses.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}

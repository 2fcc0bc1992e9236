/*
 * Wraps MIDP record stores for the game's saved bytes. Each call opens the named store, does one
 * read, write or delete, and closes it again, so no store stays open between calls. Reads never
 * create a store and return null when the store or record is missing. Writes create the store on
 * demand and drop any RecordStoreException silently.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ByteCodec
{

	public static final boolean exists(String store)
	{
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i)
		{
			if (names[i].equals(store))
			{
				return true;
			}
		}
		return false;
	}

	public static final byte[] readRecord(String store, int id)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, false);
			return rs.getRecord(id);
		}
		catch (RecordStoreException e)
		{
			return null;
		}
		finally
		{
			close(rs);
		}
	}

	public static final void writeRecord(String store, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			rs.addRecord(data, 0, data.length);
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			close(rs);
		}
	}

	public static final void writeRecord(String store, int id, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			// Record ids start at 1. In an empty store the next id is 1, so writing id 1 appends a
			// record that gets id 1.
			if (id < rs.getNextRecordID())
			{
				rs.setRecord(id, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			close(rs);
		}
	}

	private static void close(RecordStore rs)
	{
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
		}
	}

	public static final void deleteRecord(String store)
	{
		try
		{
			RecordStore.deleteRecordStore(store);
		}
		catch (RecordStoreException e)
		{
		}
	}
}

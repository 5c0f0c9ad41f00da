/*
 * Tests RecordStorage against stores filled directly through RMS, with records of the form
 * store:key:value. It checks key lookup, that setting a key again rewrites its record, and that
 * getInt falls back to its default.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		GameRunner.start();
	}

	/**
	 * Writes the raw records, closes the store so RecordStorage opens it afresh, and returns it
	 * open on the same name; the records here are ASCII, so length equals the byte count.
	 */
	static RecordStorage openWith(String name, String[] records) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		for (int i = 0; i < records.length; i++)
		{
			store.addRecord(records[i].getBytes(), 0, records[i].length());
		}
		store.closeRecordStore();
		RecordStorage storage = new RecordStorage();
		storage.open(name);
		return storage;
	}

	@Test
	public void keyStandsBetweenTheFirstTwoColonsAndValuesMayHoldColons() throws Exception
	{
		RecordStorage storage = openWith("keys", new String[] { "keys:host:localhost:8080", "keys:level:3" });
		assertEquals("localhost:8080", storage.getString("host"));
		assertEquals(3, storage.getInt("level", 0));
		// The first field is the store's own name and is not a key, so no value is found for it.
		assertNull(storage.getString("keys"));
	}

	@Test
	public void settingAnExistingKeyRewritesItsRecord() throws Exception
	{
		RecordStorage storage = openWith("rewrite", new String[0]);
		storage.setString("sound", "1");
		storage.setString("sound", "0");
		storage.close();
		RecordStore store = RecordStore.openRecordStore("rewrite", false);
		assertEquals(1, store.getNumRecords());
		assertEquals("rewrite:sound:0", new String(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		// Reopening adds no records and reads the rewritten 0, not the default 5.
		assertEquals(0, openWith("rewrite", new String[0]).getInt("sound", 5));
	}

	@Test
	public void getIntFallsBackToTheDefaultForAMissingOrNonNumberValue() throws Exception
	{
		RecordStorage storage = openWith("numbers", new String[] { "numbers:name:Arin" });
		assertEquals(7, storage.getInt("missing", 7));
		// A value that is not a number gives the default too.
		assertEquals(7, storage.getInt("name", 7));
	}
}

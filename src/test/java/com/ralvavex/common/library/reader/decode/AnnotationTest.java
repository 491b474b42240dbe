/*
 * Tests that a PDBFile sorted by HeaderComparator keeps Annotation item records after all other
 * records, and that each item's payload reads back through its tag3 record id. It also tests that
 * an item record too short to parse is refused with AnnotationException.
 */
package com.ralvavex.common.library.reader.decode;

import static org.junit.Assert.*;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.filesystem.PDBFile;
import org.junit.Test;

public class AnnotationTest
{
	private static byte[] data(String text)
	{
		return ("DATA" + text).getBytes();
	}

	/** Adds the payload first and then the item pointing to it, as AnnotationStore.storeItem does. */
	private static void store(PDBFile file, int start, int end)
	{
		// setTag3 stores the id that addRecord gave the payload, and readRecord(getTag3())
		// resolves it later.
		Annotation item = new Annotation(start, end, start - 1, 7, 0x3322110F, 4);
		item.setTag3(file.addRecord(data("payload " + start + "-" + end)));
		file.addRecord(item.toBytes());
	}

	@Test
	public void itemRecordsFollowAllOthersInStartOrderAndReadBack() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		PDBFile file = new PDBFile(factory, "book.par", "Title_PAR", "BPAR", new HeaderComparator());
		byte[] header = new byte[64];
		System.arraycopy("BPAR".getBytes(), 0, header, 0, 4);
		file.addRecord(header);
		store(file, 50, 60);
		store(file, 10, 30);
		store(file, 10, 20);
		// a session record added later still goes before the items
		int session = file.addRecord(data("session"));
		assertTrue(file.save());

		PDBFile reopened = new PDBFile(factory, "book.par", "Title_PAR", "BPAR", new HeaderComparator());
		// Eight records: the header, three payloads, the session record and three items.
		assertEquals(8, reopened.getRecordCount());
		assertArrayEquals(header, reopened.getRecord(0));
		// The session record stays at index 4, after the payloads and before the items, and keeps
		// the id addRecord returned.
		assertArrayEquals(data("session"), reopened.getRecord(4));
		assertEquals(session, reopened.getRecordId(4));

		// scanned from the top down as AnnotationStore.findItems does, up to the first non-item
		int[][] expected = {{50, 60}, {10, 30}, {10, 20}};
		int i = reopened.getRecordCount();
		try
		{
			// Read from the top down, the items come in descending start and end order. The loop
			// only ends when Annotation throws on the first record that is not an item, leaving i
			// at 4.
			for (int k = 0; ; k++)
			{
				Annotation item = new Annotation(reopened.getRecord(--i));
				assertArrayEquals(data("payload " + expected[k][0] + "-" + expected[k][1]),
						reopened.readRecord(item.getTag3()));
			}
		}
		catch (Annotation.AnnotationException e)
		{
			assertEquals(4, i);
		}
	}

	@Test(expected = Annotation.AnnotationException.class)
	public void aShortItemRecordIsRefused() throws Exception
	{
		new Annotation(new byte[] {'B', 'K', 'M', 'K', 0, 0, 0, 52});
	}
}

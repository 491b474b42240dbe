/*
 * Checks that PDBFile keeps stable record IDs apart from record positions, through adds, changes,
 * removals, saves and reloads. It also checks that a comparator keeps records sorted, and that an
 * unreadable file or a missing writer is handled. Saving goes through MemoryPDBFactory, so the
 * saved bytes can be read back by a new PDBFile.
 */
package com.ralvavex.common.filesystem;

import static org.junit.Assert.*;

import com.ralvavex.common.MemoryPDBFactory;
import org.junit.Test;

public class PDBFileTest
{
	@Test
	public void recordsChangedSavedAndLoadedAgain()
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		PDBFile file = new PDBFile(factory, "f1", "Records", "DATA", null);
		// addRecord returns an ID, which readRecord, writeRecord and removeRecord take. setRecord,
		// getRecord and getRecordId take a position instead.
		int a = file.addRecord(new byte[] {1});
		int b = file.addRecord(new byte[] {2, 2});
		int c = file.addRecord(new byte[] {3, 3, 3});
		file.setRecord(new byte[] {9}, 0);
		file.writeRecord(new byte[] {8, 8}, b);
		// Record a was set to {9} by position 0 and is now removed, so {9} is not saved.
		file.removeRecord(a);
		int d = file.addRecord(new byte[] {4});
		assertTrue(file.save());

		byte[] saved = (byte[]) factory.files.get("f1");
		assertEquals("Records", PDBUtilities.getPDBName(saved));
		assertEquals("DATA", PDBUtilities.getType(saved));

		PDBFile loaded = new PDBFile(factory, "f1", "Records", "DATA", null);
		// Three records remain after the removal, in the order b, c, d.
		assertEquals(3, loaded.getRecordCount());
		assertArrayEquals(new byte[] {8, 8}, loaded.getRecord(0));
		assertArrayEquals(new byte[] {3, 3, 3}, loaded.readRecord(c));
		assertArrayEquals(new byte[] {4}, loaded.readRecord(d));
		// IDs survive a save and reload: position 2 still has the ID that addRecord returned for
		// d.
		assertEquals(d, loaded.getRecordId(2));
		loaded.removeRecord(c);
		assertTrue(loaded.save());
		assertEquals(2, new PDBFile(factory, "f1", "Records", "DATA", null).getRecordCount());
		// After a save and reload, new IDs carry on past the highest one, here d + 1.
		assertEquals(d + 1, loaded.addRecord(new byte[0]));
		// reload drops the unsaved add and reads the saved file again: two records.
		loaded.reload();
		assertEquals(2, loaded.getRecordCount());
		assertArrayEquals(new byte[] {4}, loaded.readRecord(d));
	}

	@Test
	public void comparatorKeepsOrderAndIdsFollowTheirRecords()
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		// Records are sorted by their first byte. Of two equal keys, the one added later comes
		// after the earlier one, so {3, 0} follows {3}.
		PDBFile file = new PDBFile(factory, "f2", "Sorted", "DATA", new RecordComparator()
		{
			public int compare(byte[] i0, byte[] i1)
			{
				return i0[0] - i1[0];
			}
		});
		int five = file.addRecord(new byte[] {5});
		int one = file.addRecord(new byte[] {1});
		int three = file.addRecord(new byte[] {3});
		int threeAgain = file.addRecord(new byte[] {3, 0});
		assertArrayEquals(new byte[] {1}, file.getRecord(0));
		assertArrayEquals(new byte[] {3}, file.getRecord(1));
		assertArrayEquals(new byte[] {3, 0}, file.getRecord(2));
		assertArrayEquals(new byte[] {5}, file.readRecord(five));
		assertEquals(one, file.getRecordId(0));
		assertEquals(threeAgain, file.getRecordId(2));
		// Removing a record by ID leaves the other records under their IDs.
		file.removeRecord(three);
		assertArrayEquals(new byte[] {5}, file.readRecord(five));
		// A position past the last record gives -1.
		assertEquals(-1, file.getRecordId(3));
	}

	@Test
	public void aFileThatCannotBeReadStartsEmptyAndAMissingWriterKeepsItDirty()
	{
		MemoryPDBFactory factory = new MemoryPDBFactory()
		{
			public WritePDB getWritePDB(String identifier, byte[] header)
			{
				return null;
			}
		};
		// 80 bytes with a record count of 5 at bytes 76 and 77 of the PDB header, but no record
		// entries: the file is read as empty.
		byte[] truncated = new byte[80];
		truncated[77] = 5;
		factory.files.put("bad", truncated);
		PDBFile file = new PDBFile(factory, "bad", "Bad", "DATA", null);
		assertEquals(0, file.getRecordCount());
		// The first ID in an empty file is 0.
		assertEquals(0, file.addRecord(new byte[] {1}));
		// save reports false when the factory gives no writer.
		assertFalse(file.save());
	}
}

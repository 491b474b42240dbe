/*
 * Tests BookHeader's parsing of a PDB header and its record 0. It reads a book written by
 * PRCGenerator, refuses hand-made headers with the expected InvalidBookException code, and checks
 * the static helpers for trailing entries in text records. pdbHeader fills an 80-byte header with
 * a name, two ints and the type. mobi builds record 0 from offset/value pairs.
 */
package com.ralvavex.common.library.reader.decode;

import static org.junit.Assert.*;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.InvalidBookException;
import org.junit.Test;

public class BookHeaderTest
{
	private static byte[] pdbHeader(String type)
	{
		byte[] h = new byte[80];
		System.arraycopy("Hand Made".getBytes(), 0, h, 0, 9);
		EndianReader.writeIntAt(h, 36, true, 1000);
		EndianReader.writeIntAt(h, 40, true, 2000);
		System.arraycopy(type.getBytes(), 0, h, 60, 4);
		return h;
	}

	/** A "MOBI" record 0 of format version 6, header length 0xE8; fields are offset/value pairs. */
	private static byte[] mobi(int compression, int... fields)
	{
		byte[] r = new byte[16 + 0xE8 + 8];
		// The compression value goes into the upper 16 bits of offset 0, so mobi(2, ...) writes 2
		// << 16 there.
		int[] base = {0, compression << 16, 4, 5000, 8, (2 << 16) | 4096, 16, 0x4D4F4249, 20, 0xE8, 24, 2, 104, 6, 108, -1};
		for (int i = 40; i <= 80; i += 4)
		{
			EndianReader.writeIntAt(r, i, true, -1);
		}
		for (int i = 0; i < base.length; i += 2)
		{
			EndianReader.writeIntAt(r, base[i], true, base[i + 1]);
		}
		// Caller pairs are written last and override base: mobi(2, 8, 2 << 16) replaces the value
		// at offset 8.
		for (int i = 0; i < fields.length; i += 2)
		{
			EndianReader.writeIntAt(r, fields[i], true, fields[i + 1]);
		}
		return r;
	}

	@Test
	public void readsTheRecordZeroThatPrcGeneratorWrites() throws Exception
	{
		// The é takes two bytes in UTF-8, and padding to 5000 characters gives more than 5000 text
		// bytes, so two 4096-byte text records are needed.
		StringBuffer text = new StringBuffer("caf\u00e9 ");
		while (text.length() < 5000)
		{
			text.append('x');
		}
		MemoryPDBFactory factory = new MemoryPDBFactory();
		PRCGenerator generator = new PRCGenerator(factory);
		int image = generator.addImage(new byte[] {'G', 'I', 'F'});
		generator.appendHtml(text.toString());
		generator.appendImage(image);
		// a title long enough to cover byte 242, which format version 1 does not use for flags
		String title = "A Title Long Enough To Reach Byte 242";
		generator.writePRC("book", title);

		ReadPDB pdb = factory.getReadPDB("book");
		BookHeader h = new BookHeader(pdb.getHeader(), pdb.getRecord(0));
		assertEquals(1, h.compression);
		assertEquals(MemoryPDBFactory.readInt(pdb.getRecord(0), 4), h.getTextLength());
		assertTrue(h.textLength > 5000);
		assertEquals(2, h.textRecordCount);
		assertEquals(4096, h.textRecordSize);
		// assertSame requires encoding to be the same String instance as the literal.
		assertSame("UTF-8", h.encoding);
		assertEquals(0, h.trailingEntryFlags);
		assertArrayEquals(new byte[] {'G', 'I', 'F'}, pdb.getRecord(h.firstImageRecord));
		assertEquals(title, h.getFullTitle());
		// getTitle keeps only the first 27 characters, while getFullTitle gives the whole title.
		assertEquals(title.substring(0, 27), h.getTitle());
		assertEquals(MemoryPDBFactory.readInt(pdb.getHeader(), 40), h.getModificationDate());
		assertEquals(2, h.getBookType());
		assertEquals(-1, h.mainIndexRecord);
		assertEquals(0, h.dictionaryCode);
		assertTrue(h.validateDrm(null));
	}

	private static void assertRefused(String code, String type, byte[] record0)
	{
		try
		{
			new BookHeader(pdbHeader(type), record0);
			fail(code);
		}
		catch (InvalidBookException e)
		{
			assertEquals(code, e.getMessage());
		}
	}

	@Test
	public void headersThatAreNoBookAreRefused()
	{
		// The types "TEXt" and "BPAR", and a record 0 cut to 200 bytes, all give BAD_FORMAT.
		// Changing the value at offset 8 gives PALMDOC_WRONG_FORMAT.
		assertRefused(InvalidBookException.BAD_FORMAT, "TEXt", new byte[10]);
		assertRefused(InvalidBookException.BAD_FORMAT, "BPAR", mobi(1));
		byte[] cut = new byte[200];
		System.arraycopy(mobi(1), 0, cut, 0, 200);
		assertRefused(InvalidBookException.BAD_FORMAT, "BOOK", cut);
		assertRefused(InvalidBookException.PALMDOC_WRONG_FORMAT, "BOOK", mobi(2, 8, 2 << 16));
	}

	@Test
	public void trailingEntriesAreStrippedAndOverlapBytesCopied()
	{
		// text "ab", overlap bytes E2 82 with count byte 2, a 130-byte entry (size 81 02) for
		// flag bit 1, a 3-byte entry (55 66 83) for flag bit 2
		byte[] rec = new byte[2 + 3 + 130 + 3];
		byte[] head = {'a', 'b', (byte) 0xE2, (byte) 0x82, 2};
		System.arraycopy(head, 0, rec, 0, 5);
		rec[5 + 128] = (byte) 0x81;
		rec[5 + 129] = 2;
		System.arraycopy(new byte[] {0x55, 0x66, (byte) 0x83}, 0, rec, 135, 3);
		// Flags 0x7 add the 130-byte entry and the 3-byte entry to give 133, without the overlap
		// bytes. 0x5 counts only the 3-byte entry, and 0x1 counts none.
		assertEquals(133, BookHeader.sumTrailingSizes(rec, 0x7));
		assertEquals(3, BookHeader.sumTrailingSizes(rec, 0x5));
		assertEquals(0, BookHeader.sumTrailingSizes(rec, 0x1));

		// In UTF-8 the two overlap bytes plus their count byte make 3, while windows-1252 gives 0.
		assertEquals(3, BookHeader.trailingDataSize(head, 5, "UTF-8"));
		assertEquals(0, BookHeader.trailingDataSize(head, 5, "windows-1252"));
		byte[] out = {'a', 'b', 0, 0};
		// The two overlap bytes are written at offset 2 of out, and the copied count, 2, is
		// returned.
		assertEquals(2, BookHeader.copyTrailingData(out, 2, head, "UTF-8"));
		assertArrayEquals(new byte[] {'a', 'b', (byte) 0xE2, (byte) 0x82}, out);
		assertEquals(0, BookHeader.copyTrailingData(out, 2, head, "windows-1252"));
	}
}

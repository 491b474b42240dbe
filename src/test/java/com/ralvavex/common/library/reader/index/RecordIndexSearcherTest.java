package com.ralvavex.common.library.reader.index;

import static org.junit.Assert.*;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.filesystem.PDBFile;
import com.ralvavex.common.filesystem.ReadPDB;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordIndexSearcherTest
{
	private static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			b[i] = (byte) values[i];
		}
		return b;
	}

	public static byte[] entry(String key, int... tail)
	{
		byte[] t = bytes(tail);
		byte[] e = new byte[1 + key.length() + t.length];
		e[0] = (byte) key.length();
		System.arraycopy(key.getBytes(), 0, e, 1, key.length());
		System.arraycopy(t, 0, e, 1 + key.length(), t.length);
		return e;
	}

	/** An INDX record with a 56-byte header, then TAGX, an identity ORDT if asked, entries, IDXT. */
	public static byte[] indx(int type, int count, int total, int cncx, byte[] tagx, boolean ordt, byte[]... entries)
			throws IOException
	{
		int ordtAt = 56 + tagx.length;
		int at = ordtAt + (ordt ? 260 : 0);
		int idxt = at;
		for (int i = 0; i < entries.length; i++)
		{
			idxt += entries[i].length;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("INDX");
		int[] header = {56, type, 0, 0, idxt, count, 65001, 0, total, ordt ? ordtAt : 0, 0, 0, cncx};
		for (int i = 0; i < header.length; i++)
		{
			d.writeInt(header[i]);
		}
		d.write(tagx);
		if (ordt)
		{
			d.writeBytes("ORDT");
			for (int i = 0; i < 256; i++)
			{
				d.write(i);
			}
		}
		for (int i = 0; i < entries.length; i++)
		{
			d.write(entries[i]);
		}
		d.writeBytes("IDXT");
		for (int i = 0; i < entries.length; i++)
		{
			d.writeShort(at);
			at += entries[i].length;
		}
		return b.toByteArray();
	}

	public static byte[] tagx(int tag1, int tag2, int values)
	{
		return bytes('T', 'A', 'G', 'X', 0, 0, 0, 24, 0, 0, 0, 1, tag1, values, 1, 0, tag2, values, 2, 0, 0, 0, 0, 1);
	}

	/**
	 * The minimal dictionary: main master, its data, inflection master, its data, CNCX. "cat" at
	 * 100, "dog" at 200, "dogs" redirected to "dog"; ending "s" dropped.
	 */
	public static byte[][] dictionaryRecords() throws IOException
	{
		return new byte[][] {
				indx(0, 1, 3, 0, tagx(1, 25, 1), true, entry("dogs", 0, 3)),
				indx(0, 3, 0, 0, new byte[0], false, entry("cat", 1, 0xE4), entry("dog", 1, 1, 0xC8), entry("dogs", 2, 0x81)),
				indx(2, 1, 1, 1, tagx(7, 11, 2), false, entry("s", 0, 1)),
				indx(0, 1, 0, 0, new byte[0], false, entry("s", 1, 0x80, 0x80)),
				bytes(0, 0)};
	}

	private static ReadPDB dictionary() throws IOException
	{
		byte[][] records = dictionaryRecords();
		MemoryPDBFactory factory = new MemoryPDBFactory();
		PDBFile file = new PDBFile(factory, "dict", "dict", "BOOK", null);
		for (int i = 0; i < records.length; i++)
		{
			file.addRecord(records[i]);
		}
		file.save();
		return factory.getReadPDB("dict");
	}

	private static String lookup(RecordIndexSearcher rdx, String word, int[] position) throws DecodeException
	{
		Vector matches = new Vector();
		rdx.collectMatches(word, matches, true);
		assertEquals(1, matches.size());
		int[] match = (int[]) matches.elementAt(0);
		position[0] = new HuffDecoder(rdx).lookup(match[0], match[1]);
		return rdx.getString(match[0], match[1]);
	}

	@Test
	public void dictionaryLookupFindsInflectedAndRedirectedWords() throws Exception
	{
		ReadPDB pdb = dictionary();
		RecordIndexSearcher rdx = new RecordIndexSearcher(pdb, 0);
		assertFalse(rdx.openSubReader(0));
		assertTrue(rdx.openSubReader(2));
		int[] position = new int[1];
		assertEquals("cat", lookup(rdx, "cats", position));
		assertEquals(100, position[0]);
		assertEquals("dog", lookup(rdx, "dogs", position));
		assertEquals(200, position[0]);
		assertEquals("dog", lookup(rdx, "dog", position));
	}
}

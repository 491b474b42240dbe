package com.ralvavex.common.library.reader.decode;

import static org.junit.Assert.*;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.filesystem.PDBFile;
import com.ralvavex.common.filesystem.ReadPDB;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HuffCdicDecompressorTest
{
	static ReadPDB pdb(byte[]... records)
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		PDBFile file = new PDBFile(factory, "book", "book", "BOOK", null);
		for (int i = 0; i < records.length; i++)
		{
			file.addRecord(records[i]);
		}
		file.save();
		return factory.getReadPDB("book");
	}

	/**
	 * Every top byte is a terminal 8-bit code with max code 255, so byte i selects phrase 255 - i;
	 * top byte 0 is not terminal: 8 bits from min code 1, else 9 bits (min 0, max 1).
	 */
	public static byte[] huff() throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("HUFF");
		d.writeInt(24);
		d.writeInt(24);
		d.writeInt(24 + 1024);
		d.writeLong(0);
		d.writeInt(8);
		for (int i = 1; i < 256; i++)
		{
			d.writeInt((255 << 8) | 0x80 | 8);
		}
		for (int len = 1; len <= 32; len++)
		{
			d.writeInt(len == 8 ? 1 : 0);
			d.writeInt(len == 8 ? 255 : len == 9 ? 1 : 0);
		}
		return b.toByteArray();
	}

	/** Phrase 255 - c is the literal byte c, except 'X' = "ab" and 'Y' = "XX", both compressed. */
	public static byte[] cdic(int from) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("CDIC");
		d.writeInt(16);
		d.writeInt(256);
		d.writeInt(7);
		for (int j = 0, off = 256; j < 128; j++)
		{
			d.writeShort(off);
			off += 2 + phrase(from + j).length;
		}
		for (int j = 0; j < 128; j++)
		{
			int c = 255 - from - j;
			d.writeShort(phrase(from + j).length | (c == 'X' || c == 'Y' ? 0 : 0x8000));
			d.write(phrase(from + j));
		}
		return b.toByteArray();
	}

	private static byte[] phrase(int r)
	{
		int c = 255 - r;
		return c == 'X' ? "ab".getBytes() : c == 'Y' ? "XX".getBytes() : new byte[] {(byte) c};
	}

	private static HuffCdicDecompressor reader() throws IOException
	{
		return new HuffCdicDecompressor(pdb(new byte[16], huff(), cdic(0), cdic(128)), 1, 3);
	}

	@Test
	public void decompressesPhrasesAcrossCdicRecordsAndExpandsCompressedOnesRecursively() throws Exception
	{
		HuffCdicDecompressor reader = reader();
		byte[] data = "Say: XY!zz".getBytes();
		byte[] output = new byte[64];
		int n = reader.decompress(data, output, 8);
		assertEquals("Say: ababab!", new String(output, 0, n));
		// the expanded phrases are cached; output stops at its length, even inside a phrase
		n = reader.decompress(data, output, 8);
		assertEquals("Say: ababab!", new String(output, 0, n));
		byte[] small = new byte[6];
		assertEquals(6, reader.decompress(data, small, 8));
		assertEquals("Say: a", new String(small));
	}

	@Test
	public void codesLongerThanTheTableLengthUseTheMinAndMaxCodes() throws Exception
	{
		// 000000001 01000001 000000000 (26 bits, then zero padding shorter than a code)
		byte[] data = {0, (byte) 0xA0, (byte) 0x80, 0};
		byte[] output = new byte[8];
		int n = reader().decompress(data, output, 4);
		assertEquals(3, n);
		assertEquals((byte) 0xFF, output[0]);
		assertEquals('A', output[1]);
		assertEquals((byte) 0xFE, output[2]);
	}

	@Test(expected = IOException.class)
	public void recordsThatAreNotHuffAreRefused() throws Exception
	{
		new HuffCdicDecompressor(pdb(new byte[16], cdic(0), huff()), 1, 2);
	}
}

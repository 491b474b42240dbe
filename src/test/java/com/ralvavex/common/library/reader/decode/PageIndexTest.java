package com.ralvavex.common.library.reader.decode;

import static org.junit.Assert.*;

import com.ralvavex.common.filesystem.ReadPDB;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The page position helpers of BookReader: Utf8Index and the DATP table reader. */
public class PageIndexTest
{
	@Test
	public void utf8PositionsCountFromTheLeadingContinuationBytes()
	{
		// a record starting with the last two bytes of a "€", then "a", "é", "b" and the pad byte
		byte[] data = {(byte) 0x82, (byte) 0xAC, 'a', (byte) 0xC3, (byte) 0xA9, 'b', 0};
		Utf8Index index = new Utf8Index(data, 6, 0);
		assertEquals(4096 + 2, index.offsetOf(4096, 0));
		assertEquals(4096 + 5, index.offsetOf(4096, 2));
		assertEquals(0, index.charIndexOf(1));
		assertEquals(0, index.charIndexOf(2));
		assertEquals(1, index.charIndexOf(3));
		assertEquals(2, index.charIndexOf(5));
	}

	/** One DATP record: 2 text records of the given sizes, block bits 1. */
	private static byte[] datp(int size1, int size2) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("DATP");
		d.writeInt(12);
		d.writeShort(1);
		d.writeShort(2);
		d.writeInt(size1 + size2);
		d.writeInt(0);
		d.writeShort(size1);
		d.writeShort(size2);
		return b.toByteArray();
	}

	@Test
	public void eachBookKeepsItsOwnRecordSizes() throws Exception
	{
		ReadPDB first = HuffCdicReader2Test.pdb(new byte[16], datp(100, 50));
		ReadPDB second = HuffCdicReader2Test.pdb(new byte[16], new byte[16], datp(70, 80));
		HuffCdicReader one = new HuffCdicReader(first, 1, 1);
		new HuffCdicReader(second, 2, 1);
		assertEquals(100, one.findOffset(1));
		assertEquals(50, one.findOffset(2));
		assertEquals(100, one.countCharsBefore(2));
		assertEquals(2, one.findCharEnd(120));
	}
}

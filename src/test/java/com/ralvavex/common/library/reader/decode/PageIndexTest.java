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

	/**
	 * A DATP record of 2 text records of the given sizes from start, block bits 1; the first
	 * record of a book also lists the group ends.
	 */
	private static byte[] datp(int start, int size1, int size2, int... groupEnds) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("DATP");
		d.writeInt(12);
		d.writeShort(1);
		d.writeShort(2);
		for (int i = 0; i < groupEnds.length; i++)
		{
			d.writeInt(groupEnds[i]);
		}
		d.writeInt(start);
		d.writeShort(size1);
		d.writeShort(size2);
		return b.toByteArray();
	}

	@Test
	public void eachBookKeepsItsOwnRecordSizes() throws Exception
	{
		ReadPDB first = HuffCdicDecompressorTest.pdb(new byte[16], datp(0, 100, 50, 150));
		ReadPDB second = HuffCdicDecompressorTest.pdb(new byte[16], new byte[16], datp(0, 70, 80, 150));
		HuffCdicReader one = new HuffCdicReader(first, 1, 1);
		new HuffCdicReader(second, 2, 1);
		assertEquals(100, one.getRecordSize(1));
		assertEquals(50, one.getRecordSize(2));
		assertEquals(100, one.getRecordStart(2));
		assertEquals(2, one.findRecord(120));
	}

	@Test
	public void laterDatpRecordsCountTheRecordsOfTheEarlierOnes() throws Exception
	{
		// text records 1-6 of sizes 10 to 60, two in each of three DATP records
		ReadPDB pdb = HuffCdicDecompressorTest.pdb(datp(0, 10, 20, 30, 100, 210), datp(30, 30, 40), datp(100, 50, 60));
		HuffCdicReader datp = new HuffCdicReader(pdb, 0, 3);
		int[] sizes = {10, 20, 30, 40, 50, 60};
		for (int r = 1, start = 0; r <= 6; start += sizes[r - 1], r++)
		{
			assertEquals(sizes[r - 1], datp.getRecordSize(r));
			assertEquals(start, datp.getRecordStart(r));
			assertEquals(r, datp.findRecord(start));
		}
	}
}

/*
 * Checks PRCGenerator's output byte by byte through MemoryPDBFactory. The text records, with their
 * overlap bytes removed and joined, must give the UTF-8 bytes of the HTML. Record 0 must hold the
 * byte length, record count, first image record and title. Anchors must become byte offsets, and
 * images must become records after the text.
 */
package com.ralvavex.common.filesystem;

import static org.junit.Assert.*;

import com.ralvavex.common.MemoryPDBFactory;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class PRCGeneratorTest
{
	@Test
	public void textRecordsJoinBackToTheUtf8BytesAndRecordZeroHoldsTheByteLength() throws Exception
	{
		StringBuffer html = new StringBuffer();
		// 4095 ASCII chars put the two-byte é across the 4096-byte record boundary.
		while (html.length() < 4095)
		{
			html.append('a');
		}
		html.append("\u00e9\u20ac\u4e2d and more text");
		while (html.length() < 9000)
		{
			html.append("\u00fcber ");
		}
		html.append("\u20ac");
		String text = html.toString();
		byte[] utf8 = text.getBytes("UTF-8");

		MemoryPDBFactory factory = new MemoryPDBFactory();
		PRCGenerator generator = new PRCGenerator(factory);
		generator.appendHtml(text);
		generator.writePRC("book", "Caf\u00e9 \u00e9t\u00e9");

		ReadPDB pdb = factory.getReadPDB("book");
		byte[] record0 = pdb.getRecord(0);
		// The text length in record 0 counts UTF-8 bytes, not chars.
		assertEquals(utf8.length, MemoryPDBFactory.readInt(record0, 4));
		int count = ((record0[8] & 0xFF) << 8) | (record0[9] & 0xFF);
		assertEquals((utf8.length + 4095) / 4096, count);
		// Offset 108 holds the record after the last text record: count + 1.
		assertEquals(count + 1, MemoryPDBFactory.readInt(record0, 108));
		// the title, in UTF-8 like the text, ends record 0
		int titleLength = MemoryPDBFactory.readInt(record0, 88);
		// The title length at 88 and the title offset at 84 add up to the end of record 0.
		assertEquals(record0.length, MemoryPDBFactory.readInt(record0, 84) + titleLength);
		assertEquals("Caf\u00e9 \u00e9t\u00e9", new String(record0, record0.length - titleLength, titleLength, "UTF-8"));

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int r = 1; r <= count; r++)
		{
			byte[] record = pdb.getRecord(r);
			// Each text record ends with a zero byte, which is left out when the text is joined.
			assertEquals(0, record[record.length - 1]);
			// a record starts with the continuation bytes that the previous one already holds
			int skip = 0;
			// The leading continuation bytes of a record were already stored at the end of the
			// record before it, so they are skipped.
			while (r > 1 && (record[skip] & 0xC0) == 0x80)
			{
				skip++;
			}
			if (r == 2)
			{
				// the é at bytes 4095-4096 ends record 1
				assertEquals(1, skip);
				// Record 1 holds 4096 bytes, then the second byte of the é, then the zero byte.
				assertEquals(4096 + 1 + 1, pdb.getRecord(1).length);
			}
			joined.write(record, skip, record.length - 1 - skip);
		}
		assertArrayEquals(utf8, joined.toByteArray());
	}

	@Test
	public void imagesFollowTheTextAndAnchorsHoldByteOffsets() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		PRCGenerator generator = new PRCGenerator(factory);
		int image = generator.addImage(new byte[] {'G', 'I', 'F'});
		int anchor = generator.getNewAnchor();
		generator.appendHtml("<p>\u00e9");
		generator.appendAnchorLink(anchor);
		generator.appendHtml("x</a>");
		generator.appendImage(image);
		generator.appendAnchorLocation(anchor);
		generator.appendHtml("end");
		generator.writePRC("book", "T");

		ReadPDB pdb = factory.getReadPDB("book");
		String text = new String(pdb.getRecord(1), "UTF-8");
		// The record ends with "end" and the zero byte, so the byte length minus 4 is the offset
		// of "end". The anchor written earlier points to that offset, in ten digits.
		int location = text.getBytes("UTF-8").length - 4;
		assertTrue(text, text.startsWith("<p>\u00e9<A FILEPOS=\"" + String.format("%010d", location) + "\">x</a>"
			+ "<img recindex=\"0000000001\" >end"));
		// Record 0, one text record, then the image as record 2, which the img tag refers to as
		// recindex 1.
		assertEquals(3, pdb.getRecordCount());
		assertArrayEquals(new byte[] {'G', 'I', 'F'}, pdb.getRecord(2));
	}
}

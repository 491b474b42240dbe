package com.ralvavex.common;

import com.ralvavex.common.filesystem.PDBFile;
import com.ralvavex.common.library.reader.decode.HuffCdicDecompressorTest;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Builds book files byte by byte: PalmDOC or 'MOBI' record 0, text records of 4096 bytes stored
 * plain, PalmDOC LZ77 or HUFF/CDIC (whose test tables make each byte its own phrase), UTF-8
 * overlap bytes and a trailing entry, then images and any further records.
 */
public class TestBooks
{
	public static final int PLAIN = 1, LZ77 = 2, HUFF = 17480;

	public int compression = PLAIN;
	public boolean mobi = true;
	public boolean utf8 = true;
	public String title = "Test Book";
	public int type = 2;
	/** Records after the text (and the HUFF, CDIC and DATP records), images first. */
	public final Vector images = new Vector(), extra = new Vector();
	/** Record-0 ints set last: {offset, value} pairs. */
	public final Vector fields = new Vector();
	private final byte[] text;
	private final int count;

	public TestBooks(String text) throws Exception
	{
		this.text = text.getBytes("UTF-8");
		count = (this.text.length + 4095) / 4096;
	}

	/** The record that the first of the extra records will be. */
	public int firstExtraRecord()
	{
		return 1 + count + (compression == HUFF ? 4 : 0) + images.size();
	}

	public void write(MemoryPDBFactory factory, String id) throws Exception
	{
		byte[] bytes = utf8 ? text : new String(text, "UTF-8").getBytes("windows-1252");
		int length = bytes.length, n = (length + 4095) / 4096;
		PDBFile file = new PDBFile(factory, id, title, mobi ? "BOOK" : "TEXt", null);
		byte[] record0 = new byte[mobi ? 248 + title.length() : 16];
		putShort(record0, 0, compression);
		putInt(record0, 4, length);
		putShort(record0, 8, n);
		putShort(record0, 10, 4096);
		if (mobi)
		{
			System.arraycopy("MOBI".getBytes(), 0, record0, 16, 4);
			int[] header = {0xE8, type, utf8 ? 65001 : 1252};
			for (int i = 0; i < 3; i++)
			{
				putInt(record0, 20 + 4 * i, header[i]);
			}
			for (int at = 40; at < 84; at += 4)
			{
				putInt(record0, at, -1);
			}
			putInt(record0, 84, 248);
			putInt(record0, 88, title.length());
			putInt(record0, 92, 9);
			putInt(record0, 104, 6);
			putInt(record0, 108, images.size() > 0 ? firstExtraRecord() - images.size() : -1);
			putInt(record0, 112, compression == HUFF ? 1 + n : 0);
			putInt(record0, 116, compression == HUFF ? 3 : 0);
			putInt(record0, 120, compression == HUFF ? 4 + n : 0);
			putInt(record0, 124, compression == HUFF ? 1 : 0);
			// trailing entries: the multibyte one in UTF-8 books, and the one of flag bit 1
			putShort(record0, 242, (utf8 ? 1 : 0) | 2);
			System.arraycopy(title.getBytes("windows-1252"), 0, record0, 248, title.length());
		}
		for (int i = 0; i < fields.size(); i += 2)
		{
			putInt(record0, ((Integer) fields.elementAt(i)).intValue(), ((Integer) fields.elementAt(i + 1)).intValue());
		}
		file.addRecord(record0);

		ByteArrayOutputStream datp = new ByteArrayOutputStream();
		for (int r = 0, start = 0; r < n; r++, start += 4096)
		{
			int end = Math.min(length, start + 4096), overlap = 0;
			while (utf8 && end + overlap < length && (bytes[end + overlap] & 0xC0) == 0x80)
			{
				overlap++;
			}
			byte[] chunk = new byte[end - start];
			System.arraycopy(bytes, start, chunk, 0, chunk.length);
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			record.write(compression == LZ77 ? lz77(chunk) : chunk);
			if (utf8)
			{
				record.write(bytes, end, overlap);
				record.write(overlap);
			}
			if (mobi)
			{
				record.write(new byte[] {0x55, 0x66, (byte) 0x83});
			}
			file.addRecord(record.toByteArray());
			datp.write(new byte[] {(byte) (chunk.length >> 8), (byte) chunk.length});
		}
		if (compression == HUFF)
		{
			file.addRecord(HuffCdicDecompressorTest.huff());
			file.addRecord(HuffCdicDecompressorTest.cdic(0));
			file.addRecord(HuffCdicDecompressorTest.cdic(128));
			// DATP: one group ending at the text length, one block per record, the record sizes
			byte[] table = new byte[16 + 4 * n];
			System.arraycopy("DATP".getBytes(), 0, table, 0, 4);
			putInt(table, 4, 12);
			putShort(table, 10, n);
			putInt(table, 12, length);
			for (int r = 0; r < n; r++)
			{
				putInt(table, 16 + 4 * r, 4096 * r);
			}
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(table);
			all.write(datp.toByteArray());
			file.addRecord(all.toByteArray());
		}
		for (int i = 0; i < images.size(); i++)
		{
			file.addRecord((byte[]) images.elementAt(i));
		}
		for (int i = 0; i < extra.size(); i++)
		{
			file.addRecord((byte[]) extra.elementAt(i));
		}
		file.save();
	}

	/** PalmDOC LZ77: back references of 3 to 10 bytes, space pairs, literals and escaped runs. */
	public static byte[] lz77(byte[] in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; )
		{
			int bestLength = 0, bestDistance = 0;
			for (int d = 1; d <= Math.min(i, 2047); d++)
			{
				int l = 0;
				while (l < 10 && i + l < in.length && in[i + l - d] == in[i + l])
				{
					l++;
				}
				if (l > bestLength)
				{
					bestLength = l;
					bestDistance = d;
				}
			}
			int c = in[i] & 0xFF;
			if (bestLength >= 3)
			{
				int code = 0x8000 | (bestDistance << 3) | (bestLength - 3);
				out.write(code >> 8);
				out.write(code);
				i += bestLength;
			}
			else if (c == ' ' && i + 1 < in.length && (in[i + 1] & 0xFF) >= 0x40 && (in[i + 1] & 0xFF) < 0x80)
			{
				out.write(in[i + 1] ^ 0x80);
				i += 2;
			}
			else if (c == 0 || (c >= 9 && c < 0x80))
			{
				out.write(c);
				i++;
			}
			else
			{
				out.write(1);
				out.write(c);
				i++;
			}
		}
		return out.toByteArray();
	}

	static void putShort(byte[] data, int at, int value)
	{
		data[at] = (byte) (value >> 8);
		data[at + 1] = (byte) value;
	}

	static void putInt(byte[] data, int at, int value)
	{
		putShort(data, at, value >> 16);
		putShort(data, at + 2, value);
	}
}

/*
 * Builds INDX index records by hand and checks dictionary lookups across the library, browsing and
 * searching of a book's own index, and index records that are keyed in windows-1252 with
 * ligatures, truncated or damaged. indx lays out a record header, a TAGX, an optional identity
 * ORDT, the entries and the IDXT offsets. entry makes a length-prefixed key with its tag bytes,
 * and write stores the records after a book's text, with record-0 ints pointing at them.
 */
package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import com.ralvavex.common.TestBooks;
import com.ralvavex.common.library.reader.decode.EndianReader;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DictionaryTest extends ReaderFixture
{
	/**
	 * Keeps the low byte of each int, so bytes such as 0xE4 can be written as plain ints.
	 */
	private static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			b[i] = (byte) values[i];
		}
		return b;
	}

	/**
	 * A key length byte, the key's bytes (one per char for these ASCII keys), then the tag bytes
	 * given as tail.
	 */
	private static byte[] entry(String key, int... tail)
	{
		byte[] t = bytes(tail);
		byte[] e = new byte[1 + key.length() + t.length];
		e[0] = (byte) key.length();
		System.arraycopy(key.getBytes(), 0, e, 1, key.length());
		System.arraycopy(t, 0, e, 1 + key.length(), t.length);
		return e;
	}

	/** An INDX record with a 56-byte header, then TAGX, an identity ORDT if asked, entries, IDXT. */
	private static byte[] indx(int type, int count, int total, int cncx, byte[] tagx, boolean ordt, byte[]... entries)
			throws IOException
	{
		// The TAGX follows the 56-byte header; an ORDT adds a 4-byte signature and 256 identity
		// bytes, 260 in all, before the entries.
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
		// The ints after INDX: header length 56, type, the IDXT offset at byte 20, the entry
		// count, 65001 in the field that ligt later sets to 1252, total, the ORDT offset, and cncx
		// last.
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
			// Each IDXT short is an entry's offset from the start of the record.
			d.writeShort(at);
			at += entries[i].length;
		}
		return b.toByteArray();
	}

	private static byte[] tagx(int tag1, int tag2, int values)
	{
		// A 24-byte TAGX with one control byte: tag1 and tag2 each take the given number of values
		// under masks 1 and 2, and the entry 0, 0, 0, 1 ends the list.
		return bytes('T', 'A', 'G', 'X', 0, 0, 0, 24, 0, 0, 0, 1, tag1, values, 1, 0, tag2, values, 2, 0, 0, 0, 0, 1);
	}

	/**
	 * The minimal dictionary: main master, its data, inflection master, its data, CNCX. "cat" at
	 * 100, "cow" without a position, "dog" at 200, "dogs" redirected to "dog", "pony" at 300;
	 * ending "s" dropped, ending "ies" replaced by "y", the CNCX record's last byte.
	 */
	private static byte[][] dictionaryRecords() throws IOException
	{
		// Each tail is a control byte, with bit 1 for tag 1 (a position) and bit 2 for tag 25 (an
		// entry index), then numbers whose last byte has the high bit set: 0xE4 is 100, 0x01 0xC8
		// is 128 + 72 = 200, 0x02 0xAC is 300, and the 0x82 of dogs is entry 2, dog.
		return new byte[][] {
				indx(0, 1, 5, 0, tagx(1, 25, 1), true, entry("pony", 0, 5)),
				indx(0, 5, 0, 0, new byte[0], false, entry("cat", 1, 0xE4), entry("cow", 0), entry("dog", 1, 1, 0xC8),
						entry("dogs", 2, 0x82), entry("pony", 1, 2, 0xAC)),
				indx(2, 1, 2, 1, tagx(7, 11, 2), false, entry("s", 0, 2)),
				indx(0, 2, 0, 0, new byte[0], false, entry("ies", 1, 0x81, 0x80), entry("s", 1, 0x80, 0x80)),
				bytes('y')};
	}

	/** A book of the given text whose extra records follow it, with record-0 ints {offset, value, ...}. */
	void write(String id, String text, byte[][] extra, int... fields) throws Exception
	{
		TestBooks book = new TestBooks(text);
		for (int i = 0; i < extra.length; i++)
		{
			book.extra.addElement(extra[i]);
		}
		for (int i = 0; i < fields.length; i++)
		{
			// A negative value -n becomes the record number firstExtraRecord() + n - 1, so -1 is
			// the first extra record and -3 the third.
			book.fields.addElement(Integer.valueOf(fields[i] < 0 ? book.firstExtraRecord() - fields[i] - 1 : fields[i]));
		}
		book.title = id;
		book.write(factory, id);
	}

	static String titles(IndexItem[] items)
	{
		StringBuffer titles = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			titles.append(i > 0 ? " " : "").append(items[i].getTitle()).append('@').append(items[i].getPosition());
		}
		return titles.toString();
	}

	@Test
	public void wordsAreLookedUpInTheLibrarysDictionaries() throws Exception
	{
		// the dictionary (9 to 12): "cat" at 100, "dog" at 200; its indexes follow the text
		StringBuffer text = new StringBuffer("<html><body><p>");
		while (text.length() < 100) text.append(' ');
		text.append("cat: feline</p><p>");
		while (text.length() < 200) text.append(' ');
		// The ints at 40 and 44 point at the main and the inflection masters; those at 96 and 100
		// hold the input and output languages 9 and 12, which lookup matches.
		write("dict", text.append("dog: canine</p></body></html>").toString(), dictionaryRecords(), 40, -1, 44, -3, 96, 9, 100, 12);
		write("story", "<html><body><p>A story of cats and dogs</p></body></html>", new byte[0][]);
		BookManager library = new BookManager(factory);
		// cats and dogs reach their entries once s is dropped, ponies once ies becomes y; cow has
		// no position, so it reports -1.
		assertEquals("cat@100", titles(library.lookup("cats", 9)));
		assertEquals("dog@200", titles(library.lookup("dogs", 9)));
		assertEquals("pony@300", titles(library.lookup("ponies", 9)));
		assertEquals("cow@-1", titles(library.lookup("cow", 9)));
		// No dictionary takes language 7 as input.
		assertEquals(0, library.lookup("cat", 7).length);
		assertNull(library.lookup(null, 9));
		IndexItem dog = library.lookup("dog", 9)[0];
		assertEquals("dict", dog.getDicTitle());
		assertEquals(9, dog.getLanguageIn());
		assertEquals(12, dog.getLanguageOut());

		// the story's language is 9; nothing selected looks up nothing, in a dictionary too
		BookViewManager view = open("story");
		assertNull(view.wordSelection.lookup(library, null));
		view.wordSelection.start();
		for (int i = 0; i < 3; i++) view.wordSelection.selectNext(BookViewManager.WordSelection.RIGHT);
		assertEquals("cats", view.wordSelection.getContent());
		assertEquals("cat@100", titles(view.wordSelection.lookup(library, null)));
		// The dictionary page for dog; with nothing selected there lookup gives null, but a word
		// passed in is still looked up.
		view.open(dog);
		assertEquals("dog: canine", page(view));
		assertNull(view.wordSelection.lookup(library, null));
		assertEquals("dog@200", titles(view.wordSelection.lookup(library, "dogs")));
		// once the dictionary is deleted the library holds none
		assertTrue(library.delete(new BookItem("dict", factory)));
		try
		{
			view.wordSelection.lookup(library, "dogs");
			fail();
		}
		catch (NoDictionaryException e)
		{
		}
	}

	/** The master with "LIGT" and the entries {a, b, c, d} appended, its keys in windows-1252. */
	private static byte[] ligt(byte[] master, int... entries) throws IOException
	{
		// The int at 28 becomes 1252, the one at 44 the offset where LIGT begins, and the one at
		// 48 the number of four-byte entries.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(master);
		b.write(bytes('L', 'I', 'G', 'T'));
		b.write(bytes(entries));
		byte[] r = b.toByteArray();
		EndianReader.writeIntAt(r, 28, true, 1252);
		EndianReader.writeIntAt(r, 44, true, master.length);
		EndianReader.writeIntAt(r, 48, true, entries.length / 4);
		return r;
	}

	@Test(timeout = 10000)
	public void indexKeysOfTwoSpellingsAndDamagedIndexRecordsReadWithoutMixUps() throws Exception
	{
		// the key 0xDF (sharp s) stands for the queries "ss" and "sz", and shows as the first
		write("ligature", "<html><body><p>Stra\u00dfe</p></body></html>", new byte[][] {
				ligt(indx(0, 1, 1, 0, tagx(1, 25, 1), false, bytes(1, 0xDF, 0, 1)), 's', 's', 0xDF, 0, 's', 'z', 0xDF, 0),
				indx(0, 1, 0, 0, new byte[0], false, bytes(1, 0xDF, 1, 0x8A))}, 40, -1);
		IndexQuery index = open("ligature").getDefaultIndex();
		assertEquals("ss@10", titles(new IndexItem[] {index.getFirstItem()}));
		assertEquals("ss@10", titles(new IndexItem[] {index.searchItem("sz")}));
		// index record 1 counts 2 entries but lists only "ant"
		write("truncated", "<html><body><p>ant dog</p></body></html>", new byte[][] {
				indx(0, 2, 3, 0, tagx(1, 25, 1), true, entry("cat", 0, 2), entry("dog", 0, 1)),
				indx(0, 2, 0, 0, new byte[0], false, entry("ant", 1, 0x8A)),
				indx(0, 1, 0, 0, new byte[0], false, entry("dog", 1, 0x94))}, 40, -1);
		// The search still reaches dog in record 2, at 0x94, which is 20.
		assertEquals("dog@20", titles(new IndexItem[] {open("truncated").getDefaultIndex().searchItem("dog")}));
		// index record 2 lacks its IDXT mark, so it is refused each time it is asked for
		byte[] damaged = indx(0, 2, 0, 0, new byte[0], false, entry("dog", 1, 0x9E), entry("dogs", 1, 0xA8));
		// The int at 20 is the IDXT offset, and overwriting the byte there spoils the mark.
		damaged[EndianReader.readIntAt(damaged, 20, true)] = 'X';
		write("damaged", "<html><body><p>ant cat dog dogs</p></body></html>", new byte[][] {
				indx(0, 2, 4, 0, tagx(1, 25, 1), true, entry("cat", 0, 2), entry("dogs", 0, 2)),
				indx(0, 2, 0, 0, new byte[0], false, entry("ant", 1, 0x8A), entry("cat", 1, 0x94)), damaged}, 40, -1);
		index = open("damaged").getDefaultIndex();
		// Record 1 gives ant at 0x8A (10) and cat at 0x94 (20).
		assertEquals("ant@10", titles(new IndexItem[] {index.getFirstItem()}));
		assertEquals("cat@20", titles(new IndexItem[] {index.getNextItem()}));
		// The damaged record yields nothing, and asking again still returns null.
		assertNull(index.getNextItem());
		assertNull(index.getNextItem());
	}

	@Test
	public void theBooksOwnIndexIsBrowsedAndSearched() throws Exception
	{
		StringBuffer text = new StringBuffer("<html><body>");
		for (int i = 0; i < 400; i++) text.append("<p>para").append(i).append("</p>");
		// two index records: ant at 10, cat at 2560; dog at 5120, dogs at 7680
		write("indexed", text.append("</body></html>").toString(), new byte[][] {
				indx(0, 2, 4, 0, tagx(1, 25, 1), true, entry("cat", 0, 2), entry("dogs", 0, 2)),
				indx(0, 2, 0, 0, new byte[0], false, entry("ant", 1, 0x8A), entry("cat", 1, 0x14, 0x80)),
				indx(0, 2, 0, 0, new byte[0], false, entry("dog", 1, 0x28, 0x80), entry("dogs", 1, 0x3C, 0x80))}, 40, -1);
		write("plain", "<html><body><p>No index.</p></body></html>", new byte[0][]);
		BookViewManager view = open("plain");
		assertFalse(view.hasDefaultIndex());
		assertNull(view.getDefaultIndex());
		view = open("indexed");
		assertTrue(view.hasDefaultIndex());
		IndexQuery index = view.getDefaultIndex();
		assertEquals("ant@10", titles(new IndexItem[] {index.getFirstItem()}));
		// At the first item there is no previous one, and asking for it gives null.
		assertFalse(index.hasPreviousItem());
		assertNull(index.getPreviousItem());
		StringBuffer all = new StringBuffer();
		for (IndexItem item; (item = index.getNextItem()) != null; ) all.append(titles(new IndexItem[] {item})).append(' ');
		assertEquals("cat@2560 dog@5120 dogs@7680 ", all.toString());
		assertFalse(index.hasNextItem());
		// Stepping back from the end gives dog, the item before dogs.
		assertEquals("dog@5120", titles(new IndexItem[] {index.getPreviousItem()}));
		assertEquals("cat@2560", titles(new IndexItem[] {index.getPreviousItem()}));
		// searchItem also moves the cursor to dog, so the previous item is cat again.
		IndexItem dog = index.searchItem("dog");
		assertEquals("dog@5120", titles(new IndexItem[] {dog}));
		assertEquals("cat@2560", titles(new IndexItem[] {index.getPreviousItem()}));
		// the entry at 5120 ends para372
		view.open(dog);
		// The page opened for dog starts just after its position.
		assertTrue(page(view).startsWith("para373 para374"));
	}
}

package com.ralvavex.common.library.reader;

import static com.ralvavex.common.library.reader.index.RecordIndexSearcherTest.*;
import static org.junit.Assert.*;

import com.ralvavex.common.TestBooks;
import org.junit.Test;

public class DictionaryTest extends ReaderFixture
{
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
			titles.append(i > 0 ? " " : "").append(items[i].getTitle()).append('@').append(items[i].getCount());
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
		write("dict", text.append("dog: canine</p></body></html>").toString(), dictionaryRecords(), 40, -1, 44, -3, 96, 9, 100, 12);
		write("story", "<html><body><p>A story of cats and dogs</p></body></html>", new byte[0][]);
		BookManager library = new BookManager(factory);
		assertEquals("cat@100", titles(library.lookup("cats", 9)));
		assertEquals("dog@200", titles(library.lookup("dogs", 9)));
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
		assertFalse(index.hasPreviousItem());
		assertNull(index.getPreviousItem());
		StringBuffer all = new StringBuffer();
		for (IndexItem item; (item = index.getNextItem()) != null; ) all.append(titles(new IndexItem[] {item})).append(' ');
		assertEquals("cat@2560 dog@5120 dogs@7680 ", all.toString());
		assertFalse(index.hasNextItem());
		assertEquals("dog@5120", titles(new IndexItem[] {index.getPreviousItem()}));
		assertEquals("cat@2560", titles(new IndexItem[] {index.getPreviousItem()}));
		IndexItem dog = index.searchItem("dog");
		assertEquals("dog@5120", titles(new IndexItem[] {dog}));
		assertEquals("cat@2560", titles(new IndexItem[] {index.getPreviousItem()}));
		// the entry at 5120 ends para372
		view.open(dog);
		assertTrue(page(view).startsWith("para373 para374"));
	}
}

/*
 * Tests text search in an open book through BookViewManager.Search, and in a book that is not open
 * through BookManager. The fixture's Events waits for the search threads and records the hits.
 * Option flags combine with bitwise or. The open-book results are read back from the page as the
 * word marked in the search colour plus the word before it. Several books place hits at or near
 * the end of a text record, so forward and backward searches are checked across record boundaries.
 */
package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearchTest extends ReaderFixture
{
	static final int FIRST = BookViewManager.Search.SEARCH_OPTION_FIRST, NEXT = BookViewManager.Search.SEARCH_OPTION_NEXT,
		PREVIOUS = BookViewManager.Search.SEARCH_OPTION_PREVIOUS, LAST = BookViewManager.Search.SEARCH_OPTION_LAST,
		CASE = BookViewManager.Search.SEARCH_MATCH_CASE, WORD = BookViewManager.Search.SEARCH_WHOLE_WORD;

	/** Searches the open book; the word marked in the search colour and the word before it, or null. */
	String search(BookViewManager view, String query, int options) throws Exception
	{
		Events events = new Events();
		view.search.asyncSearch(events, query, options);
		// close reports true only when the search found something, as the library test asserts, so
		// false gives null without drawing the page.
		if (!events.await().closed.booleanValue())
		{
			return null;
		}
		String text = " " + page(view), hit = marked(view, 0xFFFF00);
		// The hit is found as a whole space-bounded word, and the space before it is searched
		// backward to reach the preceding word. For example, with page text " w74 Needle needles
		// w76" and hit "Needle", the result is "w74 Needle".
		return text.substring(text.lastIndexOf(' ', text.indexOf(" " + hit + " ") - 1) + 1, text.indexOf(" " + hit + " ")) + " " + hit;
	}

	@Test
	public void theOpenBookIsSearchedAndTheHitShownAndMarked() throws Exception
	{
		// "Needle needles" stands for w75, w225, ... w975
		BookViewManager view = open(book("s", words(1000, "Needle needles")));
		// FIRST finds the Needle standing in for w75. The next NEXT matches "needles" because the
		// match ignores case and allows substrings, and the one after reaches w225, which lies on
		// page 2.
		assertEquals("w74 Needle", search(view, "needle", FIRST));
		assertEquals("Needle needles", search(view, "needle", NEXT));
		assertEquals("w224 Needle", search(view, "needle", NEXT));
		assertEquals(2, view.position.getCurrentPageNumber());
		assertEquals("Needle needles", search(view, "needle", PREVIOUS));
		// LAST lands on the "needles" standing in for w975, on the page that begins with w969.
		assertEquals("Needle needles", search(view, "needle", LAST));
		assertTrue(page(view).startsWith("w969"));
		assertEquals("w974 Needle", search(view, "needle", PREVIOUS));
		// WORD skips "needles", so NEXT moves straight on to the Needle at w225.
		assertEquals("w74 Needle", search(view, "needle", FIRST | WORD));
		assertEquals("w224 Needle", search(view, "needle", NEXT | WORD));
		// With CASE the lowercase query only matches inside "needles", and "NEEDLE" matches
		// nothing.
		assertEquals("Needle needles", search(view, "needle", FIRST | CASE));
		assertNull(search(view, "NEEDLE", FIRST | CASE));
		String shown = page(view);
		// A search without a hit must leave the shown page unchanged.
		assertNull(search(view, "absent", FIRST));
		assertEquals(shown, page(view));
	}

	@Test
	public void aBookThatIsNotOpenIsSearchedAndAHitOpened() throws Exception
	{
		BookItem book = new BookItem(book("l", words(1000, "Needle needles")), factory);
		BookManager library = new BookManager(factory);
		// Each row gives the options, two values passed on to asyncSearch, and the expected hit
		// count. The book has 7 "Needle needles" pairs, giving 14 substring hits, 7 with CASE, 7
		// with WORD, and none with both.
		int[][] cases = {{0, 0, -1, 14}, {CASE, 0, -1, 7}, {WORD, 0, -1, 7}, {CASE | WORD, 0, -1, 0}, {WORD, 2000, 2, 2}};
		Events events = null;
		for (int i = 0; i < cases.length; i++)
		{
			events = new Events();
			library.asyncSearch(events, "needle", cases[i][0], cases[i][1], cases[i][2], book, null, device, 300, 400);
			assertEquals(cases[i][3], events.await().found.size());
			assertEquals(Boolean.valueOf(cases[i][3] > 0), events.closed);
		}
		// from position 2000 the second hit is the Needle that stands for w675
		assertTrue(events.hit(1).getText().startsWith("w674 Needle"));
		BookViewManager view = new BookViewManager(factory, device, device, null);
		view.layout.setSize(300, 400);
		// Opening a hit shows the page that starts with the word before it and marks the hit.
		view.open(events.hit(1));
		assertEquals("Needle", marked(view, 0xFFFF00));
		assertTrue(page(view).startsWith("w674 Needle needles w676"));
	}

	@Test
	public void indexingAndGetWordAreRefusedWithAWrongKey() throws Exception
	{
		BookItem book = new BookItem(book("k", words(300, null)), factory);
		BookManager library = new BookManager(factory);
		Events events = new Events();
		library.bookIndexing.asyncGetDataForIndexing(0, events, 0, -1, book, null, device, 300, 400);
		events.await();
		// With the key 0 the request is refused: no hit, close is never called, and no progress is
		// reported.
		assertEquals(0, events.found.size());
		assertNull(events.closed);
		assertEquals(-1, events.progress);
		assertEquals("", library.bookIndexing.getWord(0, null, book, 100, 5));
		library.bookIndexing.closeCurrentOpenedBook();
	}

	@Test
	public void hitsStartAtTheFoundText() throws Exception
	{
		String body = "x needles y needle  z", html = "<html><body><p>" + body + "</p></body></html>";
		BookItem book = new BookItem(book("p", body), factory);
		// Each row is the options followed by the expected begin positions, which are offsets in
		// the generated HTML. Without WORD both "needles" and "needle" match, and with WORD only
		// the standalone one does.
		int[][] cases = {{0, html.indexOf("needles"), html.indexOf("needle ")}, {WORD, html.indexOf("needle ")}};
		for (int i = 0; i < cases.length; i++)
		{
			Events events = new Events();
			new BookManager(factory).asyncSearch(events, "needle", cases[i][0], 0, -1, book, null, device, 300, 400);
			assertEquals(cases[i].length - 1, events.await().found.size());
			for (int h = 0; h < events.found.size(); h++)
			{
				assertEquals(cases[i][h + 1], events.hit(h).getBeginPosition());
			}
		}
	}

	@Test
	public void previousHitBeforeOneThatSpansARecordEnd() throws Exception
	{
		// the second needle starts at the last byte of text record 1
		BookViewManager view = open(book("r", " x".repeat(40) + " aa needle" + " x".repeat(1993) + " bb needle c"));
		assertEquals("aa needle", search(view, "needle", FIRST));
		assertEquals("bb needle", search(view, "needle", NEXT));
		// Going back from the hit that spans the record end must return to the earlier hit, not to
		// the same one again.
		assertEquals("aa needle", search(view, "needle", PREVIOUS));
	}

	@Test
	public void backwardSearchesFindHitsThatEndNearARecordEndAndShowAHitAtTheTextStart() throws Exception
	{
		// "b needle" starts at byte 4089 (ends 2 bytes before text record 1 ends), 4090 or 4095;
		// "aa needle" starts at byte 18
		for (int at : new int[] {4089, 4090, 4095})
		{
			// The " x" padding moves " b needle" to the chosen start. An odd remainder adds a
			// single space: for 4090, (4090-27)/2 = 2031 pairs plus one space.
			BookViewManager view = open(book("e" + at, "aa needle" + " x".repeat((at - 27) / 2) + ((at - 27) % 2 == 1 ? " " : "")
				+ " b needle " + "y ".repeat(300) + "cc needle c"));
			// LAST leaves the search at "cc needle", so each PREVIOUS after it walks back across
			// the end of text record 1.
			search(view, "needle", LAST);
			assertEquals("b needle", search(view, "needle", PREVIOUS));
			assertEquals("aa needle", search(view, "needle", PREVIOUS));
			search(view, "needle", LAST | WORD);
			assertEquals("b needle", search(view, "needle", PREVIOUS | WORD));
		}
	}
}

/*
 * Tests the book view manager end to end on books built in memory: drawing of styled markup and an
 * image, paging across the supported compressions and encodings, markup cut at record boundaries,
 * plain text with tabs, navigation, reading settings, saved positions, the book list, and refused
 * books. Books are written into the fixture's factory by PRCGenerator or TestBooks. The device
 * records each text run as an Object array that the tests read through run and at, with x at index
 * 1, y at 2, colour at 3, the Font at 4 and width at 5. Words are numbered w0, w1 ... so the first
 * and last word of a page show where it begins and ends.
 */
package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import com.ralvavex.common.FakeDevice;
import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.TestBooks;
import com.ralvavex.common.drawing.Dimension;
import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.library.LibrarySettings;
import com.ralvavex.common.library.PersistentSettingTool;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BookViewManagerTest extends ReaderFixture
{
	/**
	 * A GIF header whose little-endian width and height are 60 and 40, the size that the image and
	 * cover assertions expect.
	 */
	static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 60, 0, 40, 0, 0, 0};

	/** The markup of the last book that markupBook wrote. */
	String html;

	/** Paragraphs of numbered words: w0 w1 ... */
	static String words(int from, int to)
	{
		StringBuffer text = new StringBuffer();
		for (int i = from; i < to; i++)
		{
			// Every twentieth word opens a new paragraph, so words(0, n) starts with "</p><p>w0"
			// and each paragraph holds 20 words.
			text.append(i % 20 == 0 ? "</p><p>" : " ").append("w").append(i);
		}
		return text.toString();
	}

	/**
	 * A markup book with a guide entry and a link to "Contents", styled text, a centred line, an
	 * image and numbered words.
	 */
	String markupBook(String id, String title) throws Exception
	{
		// The ten zeros hold the place of the guide entry's byte offset, which is filled in once
		// the markup is known.
		html = "<html><head><guide><reference type=\"toc\" title=\"Contents\" filepos=0000000000 /></guide></head>"
			+ "<body><h1>Styled</h1><p><b>Bold</b> <i>Italic</i> <big>Large</big> <font color=\"#ff0000\">Red</font></p>"
			+ "<p align=\"center\">Centered</p><img recindex=\"0000000001\"><p>" + words(0, 800)
			+ "</p>MARK<p>Contents " + words(800, 1000) + "</p></body></html>";
		// The offset is the UTF-8 byte count before MARK, the start of the Contents paragraph; it
		// is counted while the placeholder is still ten digits wide, so writing ten formatted
		// digits keeps it right.
		int contents = html.substring(0, html.indexOf("MARK")).getBytes("UTF-8").length;
		html = html.replace("MARK", "").replace("0000000000", String.format("%010d", contents));
		PRCGenerator generator = new PRCGenerator(factory);
		generator.addImage(GIF);
		generator.appendHtml(html);
		generator.writePRC(id, title);
		return id;
	}

	/** The text of every page from the current one to the end, pages joined by a space. */
	String readToEnd(BookViewManager view)
	{
		// Starts from the current page, then appends each next page until no further page is
		// possible.
		StringBuffer all = new StringBuffer(page(view));
		while (view.navigator.isNextPagePossible())
		{
			view.navigator.nextPage();
			all.append(' ').append(page(view));
		}
		return all.toString();
	}

	@Test
	public void opensAndDrawsTheFirstPageWithStylesAndImage() throws Exception
	{
		BookViewManager view = open(markupBook("styled", "Styled book"));
		String first = page(view);
		assertTrue(first, first.startsWith("Styled Bold Italic Large Red Centered w0 w1"));
		// Element 4 of a run is its Font; a heading must be bold and larger than the 12 px
		// default.
		Font heading = (Font) run("Styled")[4];
		assertTrue(heading.isBold() && heading.getSize() > 12);
		assertTrue(((Font) run("Bold")[4]).isBold());
		assertTrue(((Font) run("Italic")[4]).isItalic());
		assertTrue(((Font) run("Large")[4]).getSize() > 12);
		assertEquals(0xFF0000, at(run("Red"), 3));
		assertEquals(0, at(run("w1"), 3));
		// centred: as much room on the left as on the right of the 292 px line
		Object[] centred = run("Centered");
		// The left gap, x minus the 8 px margin, must equal the right gap, 292 minus the right
		// end, within 1 px, taking Centered as 48 px wide.
		assertEquals(292 - (at(centred, 1) + 48), at(centred, 1) - 8, 1);
		// Exactly one image is drawn, and its width and height at indexes 2 and 3 are the GIF's 60
		// by 40.
		assertEquals(1, device.images.size());
		int[] image = (int[]) device.images.elementAt(0);
		assertEquals(60, image[2]);
		assertEquals(40, image[3]);
	}

	@Test
	public void everyBookFormatPagesThroughItsWholeTextWithoutLossOrOverlap() throws Exception
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 1500; i++)
		{
			// Every 17th word carries é, two bytes in UTF-8, and every 50th word ends a line.
			text.append(i % 17 == 0 ? "caf\u00e9" : "word").append(i).append(i % 50 == 49 ? "\n" : " ");
		}
		// a euro sign on the last byte of text record 1 and the first two of record 2 (in UTF-8)
		text.insert(4064, '\u20ac');
		// The last word, word1499, ends in a newline that trim drops; the other newlines read as
		// spaces between pages.
		String expected = text.toString().trim().replace('\n', ' ');
		// PalmDOC plain and LZ77; 'MOBI' plain, LZ77 and HUFF/CDIC in UTF-8, LZ77 in windows-1252
		int[][] formats = {{1, 0, 0}, {2, 0, 0}, {1, 1, 1}, {2, 1, 1}, {17480, 1, 1}, {2, 1, 0}};
		for (int f = 0; f < formats.length; f++)
		{
			TestBooks book = new TestBooks(text.toString());
			// Each row gives the compression, whether a MOBI header is written, and whether the
			// text is UTF-8.
			book.compression = formats[f][0];
			book.mobi = formats[f][1] == 1;
			book.utf8 = formats[f][2] == 1;
			book.write(factory, "book" + f);
			BookViewManager view = open("book" + f);
			assertEquals("format " + f, expected, readToEnd(view));
			// More than ten pages shows that the text really spans many pages and records.
			assertTrue(view.position.getCurrentPageNumber() > 10);
			view.closeBook();
		}
	}

	/** A tag, an attribute or an entity that the end of text record 1 cuts reads as if whole. */
	@Test
	public void markupTokensCutByTheEndOfARecordReadWhole() throws Exception
	{
		String unit = "<p class=\"c\">a&amp;b <b>bold</b></p>";
		StringBuffer filler = new StringBuffer(), units = new StringBuffer();
		// 1300 copies of "xx " put 3900 bytes of filler before the units.
		for (int i = 0; i < 1300; i++)
		{
			filler.append("xx ");
		}
		StringBuffer expected = new StringBuffer(filler);
		for (int i = 0; i < 10; i++)
		{
			units.append(unit);
			// The entity &amp; reads as & and the tags vanish, so each unit reads as "a&b bold".
			expected.append("a&b bold ");
		}
		// the record ends 181 bytes after the filler, less the pad: at each char of a unit in turn
		for (int pad = 0; pad < unit.length(); pad++)
		{
			BookViewManager view = open(book("cut" + pad, filler + " ".repeat(pad) + units));
			assertEquals("pad " + pad, expected.toString().trim(), readToEnd(view));
		}
	}

	@Test
	public void plainTextKeepsItsLinesAndTabColumns() throws Exception
	{
		// Lines end in \n, \r\n and \r alike, and every one of them must break the line.
		new TestBooks("abc\tX\nline two\r\nthird\rfourth\nabc\t\tY\nx\t  b\tc").write(factory, "plain");
		BookViewManager view = open("plain");
		assertEquals("abc X line two third fourth abc Y x b c", page(view));
		// Element 2 is y: each source line is laid out lower than the one before.
		int line = at(run("line"), 2), abc = at(run("abc"), 2);
		assertTrue(line > abc && at(run("third"), 2) > line);
		// 6 px columns from the 8 px margin: X at column 8, Y at 16, b at 10 and c at 16
		assertEquals(8 + 8 * 6, at(run("X"), 1));
		assertEquals(8 + 16 * 6, at(run("Y"), 1));
		assertEquals(8 + 10 * 6, at(run("b"), 1));
		assertEquals(8 + 16 * 6, at(run("c"), 1));
	}

	static String lastWord(String page)
	{
		// The text after the last space, the last word on a page.
		return page.substring(page.lastIndexOf(' ') + 1);
	}

	static String next(String word)
	{
		// The word after wN, so w159 gives w160; pages are checked to begin right after the
		// previous page ended.
		return "w" + (Integer.parseInt(word.substring(1)) + 1);
	}

	@Test
	public void turnsPagesJumpsToPagesAndGuideEntriesAndGoesBack() throws Exception
	{
		BookViewManager view = open(markupBook("nav", "Navigation"));
		String first = page(view);
		int end1 = view.position.getCurrentPosition();
		view.navigator.nextPage();
		String second = page(view);
		assertTrue(second.startsWith(next(lastWord(first)) + " "));
		view.navigator.nextPage();
		assertTrue(page(view).startsWith(next(lastWord(second)) + " "));
		assertEquals(3, view.position.getCurrentPageNumber());
		assertTrue(view.position.getCurrentPosition() > end1);
		view.navigator.previousPage();
		// Turning back gives exactly the second page seen before.
		assertEquals(second, page(view));
		assertEquals(2, view.position.getCurrentPageNumber());
		view.navigator.previousPage();
		assertTrue(page(view).startsWith("Styled Bold"));
		assertFalse(view.navigator.isPreviousPagePossible());

		view.navigator.gotoPage(5);
		assertEquals(5, view.position.getCurrentPageNumber());
		// After a direct jump the estimated and the counted page numbers both report 5.
		assertEquals(5, view.position.getCurrentEstimatedPageNumber());
		assertTrue(view.position.getLastPageNumber() >= 5);
		assertTrue(page(view).startsWith("w"));
		assertTrue(view.navigator.isBackPossible());
		// back returns to the page shown before the jump.
		assertTrue(view.navigator.back());
		assertTrue(page(view).startsWith("Styled Bold"));
		assertEquals(1, view.position.getCurrentPageNumber());

		GuideItem[] guide = view.navigator.getGuideItems();
		assertEquals(1, guide.length);
		assertEquals("Contents", guide[0].getTitle());
		// The toc guide entry's offset points at the Contents paragraph.
		assertTrue(view.navigator.gotoTOC());
		assertTrue(page(view).startsWith("Contents w800 w801"));
		// the page before a jump is laid out backwards from it
		view.navigator.previousPage();
		assertEquals("w799", lastWord(page(view)));
		view.navigator.firstPage();
		// firstPage restores the first page exactly as it was drawn at opening.
		assertEquals(first, page(view));
		assertTrue(view.navigator.gotoGuideItem(guide[0]));
		assertTrue(page(view).startsWith("Contents"));
	}

	/**
	 * The right end of the line at y: the largest x plus width among the runs at that y, or 0 if
	 * there are none.
	 */
	int lineEnd(int y)
	{
		int end = 0;
		for (int i = 0; i < device.texts.size(); i++)
		{
			Object[] run = (Object[]) device.texts.elementAt(i);
			if (at(run, 2) == y)
			{
				end = Math.max(end, at(run, 1) + at(run, 5));
			}
		}
		return end;
	}

	/**
	 * The vertical step from w0 to w1, one line, since the markup puts w1 after a br.
	 */
	int lineGap()
	{
		return at(run("w1"), 2) - at(run("w0"), 2);
	}

	@Test
	public void readingSettingsLayThePageOutAgain() throws Exception
	{
		// w0 on the first line, w1 .. w79 on the next ones, w80 .. in the next paragraphs
		StringBuffer text = new StringBuffer("<html><body><p>w0");
		for (int i = 1; i < 300; i++)
		{
			// A br puts w1 on a line of its own; every seventh word from w5 gets a long suffix so
			// lines hold words of uneven width; past w60 a paragraph starts every 20 words.
			text.append(i % 20 == 0 && i > 60 ? "</p><p>" : " ").append(i == 1 ? "<br>" : "").append("w").append(i)
				.append(i % 7 == 5 ? "-long-word-" : "");
		}
		new TestBooks(text.append("</p></body></html>").toString()).write(factory, "settings");
		BookViewManager view = open("settings");
		page(view);
		assertEquals(15 + 3, lineGap());
		assertEquals(12, view.layout.getDefaultFont().getSize());
		// justified by default: the lines of a paragraph but its last end at the right margin,
		// and the gaps of each line differ by a pixel at most
		for (int y = at(run("w1"), 2); y < at(run("w79"), 2); y += lineGap())
		{
			assertEquals(292, lineEnd(y));
			// Holds the smallest and the largest space between neighbouring runs on the line.
			int[] gaps = {Integer.MAX_VALUE, 0};
			// end stays -1 until the first run at y, so that run adds no gap.
			for (int i = 0, end = -1; i < device.texts.size(); i++)
			{
				Object[] run = (Object[]) device.texts.elementAt(i);
				if (at(run, 2) == y)
				{
					if (end >= 0)
					{
						gaps[0] = Math.min(gaps[0], at(run, 1) - end);
						gaps[1] = Math.max(gaps[1], at(run, 1) - end);
					}
					end = at(run, 1) + at(run, 5);
				}
			}
			assertTrue("line " + y + " gaps " + gaps[0] + " to " + gaps[1], gaps[1] - gaps[0] <= 1);
		}

		BookViewSettings settings = view.layout.getSettings();
		settings.setDefaultFontSize(16);
		settings.setDefaultXMargin(20);
		settings.setDefaultLineSpacing(8);
		settings.setDefaultTextColor(0x123456);
		settings.setDefaultBGColor(0xABCDEF);
		settings.setDefaultJustified(false);
		settings.setDefaultFontName("Mono");
		// updatePage lays the page out again with the changed settings, and the next page()
		// records the new runs.
		view.layout.updatePage();
		page(view);
		Font font = (Font) run("w2")[4];
		assertEquals(16, font.getSize());
		assertEquals("Mono", font.getFamilyName());
		assertEquals(20, at(run("w0"), 1) - 15);
		assertEquals(20 + 20, lineGap());
		assertEquals(0x123456, at(run("w2"), 3));
		// The first fill drawn is the page background.
		assertEquals(0xABCDEF, ((int[]) device.fills.elementAt(0))[4]);
		// flush left: one space between words
		assertEquals(at(run("w2"), 1) + 2 * 8 + 8, at(run("w3"), 1));
	}

	@Test
	public void librarySettingsAreSavedAndLoadedThroughThePersistentSettings() throws Exception
	{
		PersistentSettingTool tool = new PersistentSettingTool();
		// No settings file exists yet, so load returns false.
		assertFalse(tool.load(factory, "settings.mpar"));
		// LibrarySettings is a shared instance, and its values here are what save writes out.
		LibrarySettings.getInstance().getBookViewSettings().setDefaultFontSize(20);
		LibrarySettings.getInstance().getFeedSettings().setExtractArticles(false);
		tool.set("theme", "dark");
		tool.save();

		PersistentSettingTool loaded = new PersistentSettingTool();
		assertTrue(loaded.load(factory, "settings.mpar"));
		assertEquals("dark", loaded.get("theme", null));
		assertEquals("none", loaded.get("other", "none"));
		assertFalse(LibrarySettings.getInstance().getFeedSettings().isExtractArticles());
		BookViewSettings settings = LibrarySettings.getInstance().getBookViewSettings();
		assertEquals(20, settings.getDefaultFontSize());
		assertTrue(settings.isDefaultJustified());
		// a new view takes the loaded settings
		assertEquals(20, open(markupBook("s", "S")).layout.getDefaultFont().getSize());
		// view settings read back from a stream that hands out one byte per read
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		settings.write(new DataOutputStream(bytes));
		BookViewSettings read = new BookViewSettings();
		// The anonymous stream returns at most one byte per read call, so read must keep reading
		// until each field is complete.
		read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertEquals(20, read.getDefaultFontSize());
		// defaults again for the other tests
		new PersistentSettingTool().load(new MemoryPDBFactory(), "none");
	}

	@Test
	public void closedBookOpensAgainAtItsSavedPageAndTellsItsDetails() throws Exception
	{
		markupBook("reopen", "A reopened book");
		BookViewManager view = open("reopen");
		view.navigator.nextPage();
		view.navigator.nextPage();
		String third = page(view);
		view.closeBook();
		// Closing leaves no current book and saves the reading position in the book's files.
		assertNull(view.getCurrentBook());

		BookItem book = new BookItem("reopen", factory);
		assertEquals(3, book.getLastReadPageNumber());
		assertTrue(book.getLastReadPosition() > 100);
		assertEquals("A reopened book", book.getTitle());
		assertTrue(book.isEbook());
		assertEquals(BookItem.BOOKTYPE_BOOK, book.getType());
		assertEquals(((byte[]) factory.files.get("reopen")).length, book.getSize());
		// The book date is in seconds and lies within a minute of now.
		assertEquals(System.currentTimeMillis() / 1000, book.getBookDate(), 60);
		// The 60 by 40 image fitted into 30 by 30 keeps its ratio, giving 30 by 20.
		FakeDevice.FakeImage cover = (FakeDevice.FakeImage) book.getCoverArt(device, new Dimension(30, 30));
		assertEquals(30, cover.width);
		assertEquals(20, cover.height);

		// Opened with true, the book returns to its saved third page.
		view.openBook(book, true);
		assertSame(book, view.getCurrentBook());
		assertEquals(third, page(view));
		assertEquals(3, view.position.getCurrentPageNumber());
		view.navigator.previousPage();
		assertTrue(page(view).startsWith("w"));
	}

	@Test
	public void managerListsBooksByTitleAndDeletesOne() throws Exception
	{
		markupBook("b1", "beta");
		markupBook("b2", "Alpha");
		markupBook("b3", "gamma");
		// A copy of b1 whose record 0 claims compression 9; the int at 78 is record 0's offset.
		byte[] broken = (byte[]) ((byte[]) factory.files.get("b1")).clone();
		broken[MemoryPDBFactory.readInt(broken, 78) + 1] = 9;
		factory.files.put("broken", broken);
		BookManager manager = new BookManager(factory);
		// Titles sort without regard to case, Alpha, beta, gamma, and the unreadable copy is
		// listed under the title ERROR.
		BookItem[] books = manager.list();
		assertEquals(4, books.length);
		assertEquals("Alpha", books[0].getTitle());
		assertEquals("beta", books[1].getTitle());
		assertEquals("ERROR", books[2].getTitle());
		assertEquals("gamma", books[3].getTitle());
		// Opening and closing b2 writes b2.par, which the deletion must remove as well.
		open("b2").closeBook();
		assertTrue(factory.files.containsKey("b2.par"));
		assertTrue(manager.delete(books[0]));
		assertFalse(factory.files.containsKey("b2"));
		assertFalse(factory.files.containsKey("b2.par"));
		assertEquals(3, manager.list().length);
	}

	@Test
	public void corruptAndEncryptedBooksAreRefusedAndKept() throws Exception
	{
		TestBooks encrypted = new TestBooks("<html><body>secret</body></html>");
		// Fields are offset and value pairs for record 0: the int at 12 is set to 2 << 16, and
		// that book refuses to open with INVALID_PID.
		encrypted.fields.addElement(new Integer(12));
		encrypted.fields.addElement(new Integer(2 << 16));
		encrypted.write(factory, "locked");
		BookItem book = new BookItem("locked", factory);
		// BookItem still reads the title; only opening the book refuses it.
		assertEquals("Test Book", book.getTitle());
		try
		{
			new BookViewManager(factory, device, device, null).openBook(book, false);
			fail();
		}
		catch (InvalidBookException e)
		{
			assertEquals(InvalidBookException.INVALID_PID, e.getMessage());
		}
		// A refused book stays in the factory.
		assertTrue(factory.files.containsKey("locked"));

		byte[] corrupt = (byte[]) factory.files.get("locked");
		// record 0 claims compression 9
		corrupt[MemoryPDBFactory.readInt(corrupt, 78) + 1] = 9;
		try
		{
			new BookItem("locked", factory);
			fail();
		}
		catch (InvalidBookException e)
		{
			assertEquals(InvalidBookException.BOOK_NOT_SUPPORTED, e.getMessage());
		}
		try
		{
			// The BookItem made before the damage is refused on opening as well.
			new BookViewManager(factory, device, device, null).openBook(book, false);
			fail();
		}
		catch (InvalidBookException e)
		{
			assertEquals(InvalidBookException.BOOK_NOT_SUPPORTED, e.getMessage());
		}
		assertTrue(factory.files.containsKey("locked"));
		try
		{
			// A file that does not exist is reported as CORRUPTED.
			new BookItem("missing", factory);
			fail();
		}
		catch (InvalidBookException e)
		{
			assertEquals(InvalidBookException.CORRUPTED, e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void turnsBackFromAJumpWithoutTopMargin() throws Exception
	{
		new TestBooks("one two three four five six").write(factory, "margin");
		BookViewManager view = open("margin");
		view.layout.getSettings().setDefaultYMargin(0);
		view.layout.updatePage();
		// a jump to the second word, then back
		GuideItem two = new GuideItem("two", "two", (byte) 2);
		// Position 4 is the offset of "two" in "one two ...", right after "one ".
		two.setPosition(4);
		assertTrue(view.navigator.gotoGuideItem(two));
		assertEquals("two three four five six", page(view));
		view.navigator.previousPage();
		// Turning back from the jump lays the page out backwards with a zero top margin and brings
		// back the first word.
		assertEquals("one two three four five six", page(view));
	}
}

/*
 * Exercises the annotations of an open book view: bookmarks, notes and coloured highlights, which
 * are written to the book's annotation file and read back when the book opens again. Books come
 * from the fixture's book, words and open helpers, and marked(view, colour) is compared with the
 * words highlighted in that colour. Further tests cover overlapping highlights, an annotation
 * opened after the page height changes, drawing through an offscreen page image, and a store whose
 * text records no longer carry their signature.
 */
package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import com.ralvavex.common.FakeDevice;
import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Graphics;
import org.junit.Test;

public class AnnotationsTest extends ReaderFixture
{
	@Test
	public void bookmarksAndNotesAreKeptInTheAnnotationFile() throws Exception
	{
		BookViewManager view = open(book("b", words(1000, null)));
		view.navigator.nextPage();
		assertTrue(page(view).startsWith("w160 w161 w162 w163"));
		// Both the untitled bookmark and the note attach to the current page, page 2.
		assertTrue(view.annotations.addBookmark());
		assertTrue(view.annotations.addNote("remember"));
		view.navigator.nextPage();
		assertTrue(view.annotations.addBookmark("third"));
		// Only the bookmark titled third is on page 3.
		assertEquals(1, view.annotations.getCurrentPageAnnotations().length);
		view.navigator.previousPage();
		// Back on page 2, getAll returns the three annotations in the order they were added here.
		AnnotationItem[] all = view.annotations.getAll();
		assertEquals(3, all.length);
		// the default title is the page excerpt; the note spans the page from its first to its last line
		assertEquals("w160 w161 w162 ", all[0].getTitle());
		assertEquals(AnnotationItem.BT_NOTE, all[1].getType());
		assertEquals("remember", all[1].getTitle());
		assertEquals(0, view.annotations.getLineBegin(all[1]));
		assertEquals(view.wordSelection.getLinePositions().length - 1, view.annotations.getLineEnd(all[1]));
		assertEquals("third", all[2].getTitle());
		assertEquals(3, all[2].getPageNumber());
		assertEquals(2, view.annotations.getCurrentPageAnnotations().length);
		// The rename and the deletion change the annotation file, and the reopened book must show
		// both.
		assertTrue(view.annotations.modifyTitle(all[0], "second"));
		assertTrue(view.annotations.delete(all[2]));
		// firstPage before closing makes the book reopen on page 1, so the later jump to page 2
		// shows that open moves the view.
		view.navigator.firstPage();
		view.closeBook();

		view = open("b");
		all = view.annotations.getAll();
		assertEquals(2, all.length);
		assertEquals("second", all[0].getTitle());
		assertEquals(AnnotationItem.BT_BOOKMARK, all[0].getType());
		view.annotations.open(all[0]);
		assertEquals(2, view.position.getCurrentPageNumber());
		assertTrue(page(view).startsWith("w160 w161"));
	}

	@Test
	public void selectedTextIsHighlightedInItsColour() throws Exception
	{
		BookViewManager view = open(book("h", words(200, null)));
		// start selects w0; selectNext moves the selection to w1 and expand adds w2.
		view.wordSelection.start();
		view.wordSelection.selectNext(BookViewManager.WordSelection.RIGHT);
		view.wordSelection.expand(BookViewManager.WordSelection.RIGHT);
		assertEquals("w1 w2", view.wordSelection.getContent());
		// The colour is an RGB int, 0xFF0000 being red.
		assertTrue(view.wordSelection.highlightSelection(0xFF0000));
		view.wordSelection.stop();
		view.closeBook();

		view = open("h");
		AnnotationItem[] all = view.annotations.getAll();
		assertEquals(1, all.length);
		assertEquals(AnnotationItem.BT_HIGHLIGHT, all[0].getType());
		assertEquals("w1 w2", all[0].getTitle());
		assertEquals("w1 w2", marked(view, 0xFF0000));
		assertTrue(view.annotations.delete(all[0]));
		// Once the highlight is deleted, no word is drawn over red.
		assertEquals("", marked(view, 0xFF0000));
	}

	/** On a device with offscreen images the page is kept as an image, which a deleted highlight leaves too. */
	@Test
	public void aDeletedHighlightLeavesThePageKeptAsAnImage() throws Exception
	{
		// Records what is drawn into the page image; the anonymous device returns it as the
		// Graphics of every image it creates.
		final FakeDevice offscreen = new FakeDevice();
		BookViewManager view = new BookViewManager(factory, device, new FakeDevice()
		{
			public BufferedImage getBufferedImage(int width, int height)
			{
				return new BufferedImage()
				{
					public Graphics getGraphics() { return offscreen; }
					public void disposeGraphics() {}
				};
			}
		}, null);
		// The size is set before openBook, so the first layout uses 300 by 400.
		view.layout.setSize(300, 400);
		view.openBook(new BookItem(book("c", words(200, null)), factory), false);
		view.wordSelection.start();
		// Right after start only the first word is selected, and it is highlighted in red.
		view.wordSelection.highlightSelection(0xFF0000);
		view.wordSelection.stop();
		view.layout.drawPage(device);
		assertTrue(filled(offscreen, 0xFF0000));
		assertTrue(view.annotations.delete(view.annotations.getAll()[0]));
		// Clearing the records keeps only what the second draw produces: text still reaches the
		// image, but no red fill does.
		offscreen.clear();
		view.layout.drawPage(device);
		assertTrue(offscreen.texts.size() > 0);
		assertFalse(filled(offscreen, 0xFF0000));
	}

	/**
	 * Scans the device's fill records, which are int arrays with the colour at index 4, for any
	 * fill in the given colour.
	 */
	static boolean filled(FakeDevice device, int colour)
	{
		for (int i = 0; i < device.fills.size(); i++)
		{
			if (((int[]) device.fills.elementAt(i))[4] == colour)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void overlappingHighlightsMergeInOneColourAndTrimAnother() throws Exception
	{
		BookViewManager view = open(book("o", words(200, null)));
		view.wordSelection.start();
		// The first selection, w0 expanded by one word, becomes the red highlight.
		view.wordSelection.expand(BookViewManager.WordSelection.RIGHT);
		view.wordSelection.highlightSelection(0xFF0000);
		// blue w1 w2 takes w1 from the red w0 w1; blue w2 w3 joins it
		for (int i = 0; i < 2; i++)
		{
			// Right then left and one expansion give a two-word selection one word further along
			// on each pass: w1 w2, then w2 w3.
			view.wordSelection.selectNext(BookViewManager.WordSelection.RIGHT);
			view.wordSelection.selectNext(BookViewManager.WordSelection.LEFT);
			view.wordSelection.expand(BookViewManager.WordSelection.RIGHT);
			assertEquals("w" + (i + 1) + " w" + (i + 2), view.wordSelection.getContent());
			view.wordSelection.highlightSelection(0x0000FF);
		}
		view.wordSelection.stop();
		// Two annotations remain: the red one trimmed to w0, and one blue one merged over w1 to
		// w3.
		assertEquals(2, view.annotations.getAll().length);
		assertEquals("w0", marked(view, 0xFF0000));
		assertEquals("w1 w2 w3", marked(view, 0x0000FF));
	}

	@Test
	public void openingAnAnnotationPastTheRestoredPageCountsThePagesTurned() throws Exception
	{
		BookViewManager view = open(book("p", words(1000, null)));
		view.navigator.nextPage();
		// Line positions index the lines of the current page, so the last index selects the last
		// line of page 2.
		view.wordSelection.selectLine(view.wordSelection.getLinePositions().length - 1);
		view.wordSelection.highlightSelection(0xFF0000);
		view.wordSelection.stop();
		String last = marked(view, 0xFF0000);
		// half as tall, the saved page 2 is pages 2 to 4, and the highlighted line is on page 4
		view.layout.setSize(300, 200);
		view.navigator.firstPage();
		// open starts from the saved page 2 and turns pages until the highlighted position is on
		// screen, which ends on page 4.
		view.annotations.open(view.annotations.getAll()[0]);
		assertEquals(4, view.position.getCurrentPageNumber());
		assertEquals(last, marked(view, 0xFF0000));
	}

	/** Spoils the text records (signature "DATA") of an annotation file. */
	void spoilTexts(String file)
	{
		byte[] bytes = (byte[]) factory.files.get(file);
		// i + 4 <= length keeps each four-byte window inside the array.
		for (int i = 0; i + 4 <= bytes.length; i++)
		{
			if (new String(bytes, i, 4).equals("DATA"))
			{
				bytes[i] = 'X';
			}
		}
	}

	/** A text record that does not decode empties the store, which still takes a new highlight. */
	@Test
	public void aStoreWithATextThatDoesNotDecodeIsEmptiedAndStillUsed() throws Exception
	{
		// A highlight added through a store creates n.par; its text record is spoiled before a
		// second store over the same file adds another highlight.
		AnnotationStore store = new AnnotationStore(factory, "n", "n", 1);
		assertTrue(store.addAnnotation(10, 20, 10, 1, "old", new byte[8], 0xFF0000));
		spoilTexts("n.par");
		assertTrue(new AnnotationStore(factory, "n", "n", 1).addAnnotation(15, 25, 15, 1, "new", new byte[8], 0xFF0000));

		// The same case through a book view: the reopened book draws no highlight and lists no
		// annotations.
		BookViewManager view = open(book("d", words(200, null)));
		view.wordSelection.start();
		view.wordSelection.highlightSelection(0xFF0000);
		view.closeBook();
		spoilTexts("d.par");
		view = open("d");
		assertEquals("", marked(view, 0xFF0000));
		assertEquals(0, view.annotations.getAll().length);
	}
}

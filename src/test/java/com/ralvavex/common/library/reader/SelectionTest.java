/*
 * Tests BookViewManager's ObjectSelection and WordSelection on books built by PRCGenerator.
 * ObjectSelection steps through the links, titled spans and images on the shown page, and can
 * follow a link and be selected by a point. WordSelection moves and expands a selected word with
 * direction constants, selects whole lines, and is cleared by stop.
 */
package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import com.ralvavex.common.drawing.LineMetrics;
import com.ralvavex.common.filesystem.PRCGenerator;
import org.junit.Test;

public class SelectionTest extends ReaderFixture
{
	/**
	 * These bytes are stored as an image record, and getSelectedImageData must return them
	 * unchanged.
	 */
	static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 60, 0, 40, 0, 0, 0};

	@Test
	public void objectsOnThePageGiveTheirLinkAddressImageAndTitle() throws Exception
	{
		PRCGenerator generator = new PRCGenerator(factory);
		int image = generator.addImage(GIF);
		// The same anchor id is given to the link and to the location, so following the link shows
		// the page starting at "Target here".
		int target = generator.getNewAnchor();
		generator.appendHtml("<html><body><p>Go ");
		generator.appendAnchorLink(target);
		generator.appendHtml("jump</a> <a href=\"http://example.com/x\">web</a> <span title=\"Tip\">titled</span></p><p>");
		generator.appendImage(image);
		generator.appendHtml(words(400, null) + "</p><p>");
		generator.appendAnchorLocation(target);
		generator.appendHtml("Target here</p></body></html>");
		generator.writePRC("o", "Objects");
		BookViewManager view = open("o");
		BookViewManager.ObjectSelection objects = view.objectSelection;

		assertTrue(objects.start());
		// The four objects are the anchor link, the web link, the titled span and the image, and
		// selectNext visits them in that order.
		assertEquals(4, objects.getPositions().length);
		assertEquals(BookViewManager.ObjectSelection.LINK, objects.getType());
		assertTrue(objects.selectNext());
		assertEquals(BookViewManager.ObjectSelection.EXTERNAL_LINK, objects.getType());
		assertEquals("http://example.com/x", objects.getExternalLinkAddress());
		assertNull(objects.getTitle());
		assertTrue(objects.selectNext());
		assertEquals("Tip", objects.getTitle());
		assertTrue(objects.selectNext());
		assertArrayEquals(GIF, objects.getSelectedImageData());
		// The selected image is no link, so following fails, and selectNext after the last object
		// returns false.
		assertFalse(objects.followSelectedLink());
		assertFalse(objects.selectNext());

		page(view);
		Object[] jump = run("jump");
		// A point one pixel inside the drawn "jump" run selects object 0, the anchor link.
		assertEquals(0, objects.selectAt(at(jump, 1) + 1, at(jump, 2) + 1, true));
		assertTrue(objects.followSelectedLink());
		assertEquals("Target here", page(view));
		assertTrue(view.navigator.back());
		assertTrue(page(view).startsWith("Go jump web titled w0"));

		// a link whose words run on to the next page keeps its title and address there
		view = open(book("l", "<a href=\"http://example.com/y\" title=\"Long\">" + " far".repeat(400) + "</a>"));
		view.navigator.nextPage();
		objects = view.objectSelection;
		assertTrue(objects.start());
		assertEquals("Long", objects.getTitle());
		assertTrue(objects.selectNext());
		assertEquals("http://example.com/y", objects.getExternalLinkAddress());
	}

	@Test
	public void wordsAndLinesAreSelected() throws Exception
	{
		BookViewManager view = open(book("w", words(400, null)));
		BookViewManager.WordSelection selection = view.wordSelection;
		// Before start nothing is selected.
		assertNull(selection.getContent());
		assertTrue(selection.start());
		assertEquals("w0", selection.getContent());
		// no line above the first one with text has content: up changes nothing
		assertFalse(selection.selectNext(BookViewManager.WordSelection.UP));
		assertEquals("w0", selection.getContent());
		assertTrue(selection.selectNext(BookViewManager.WordSelection.RIGHT));
		assertTrue(selection.expand(BookViewManager.WordSelection.RIGHT));
		assertEquals("w1 w2", selection.getContent());
		// down: the first word of the next line; up: the last word of the line above
		page(view);
		LineMetrics[] lines = selection.getLinePositions();
		assertEquals(at(run("w13"), 2), lines[1].y);
		assertEquals(at(run("w20"), 2), lines[2].y);
		assertTrue(selection.selectNext(BookViewManager.WordSelection.DOWN));
		assertEquals("w13", selection.getContent());
		assertTrue(selection.selectNext(BookViewManager.WordSelection.DOWN));
		assertEquals("w20", selection.getContent());
		assertTrue(selection.selectNext(BookViewManager.WordSelection.UP));
		assertEquals("w19", selection.getContent());
		assertTrue(selection.selectLine(1));
		assertEquals("w13 w14 w15 w16 w17 w18 w19", selection.getContent().trim());
		selection.stop();
		assertNull(selection.getContent());
	}
}

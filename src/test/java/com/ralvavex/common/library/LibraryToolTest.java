/*
 * Checks that the library tool lists the books and the feed subscriptions of one folder together
 * and can delete either kind. A sample book is copied into a temporary folder, and one
 * subscription is added through the feed manager, which fetches with the loader of the class rule.
 * Both managers read and write that folder through the same factory, so the tool's list and each
 * deletion can be checked against the files left on disk.
 */
package com.ralvavex.common.library;

import com.ralvavex.common.StandIn;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.library.rss.FeedManager;
import com.ralvavex.example.FolderPDBFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class LibraryToolTest
{
	@ClassRule
	public static StandIn standIn = new StandIn();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins each item's type, identifier and title, each item ending in '|', so a whole listing
	 * compares as one string.
	 */
	private static String describe(LibraryItem[] items)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			out.append(items[i].getItemType()).append(' ').append(items[i].getIdentifier()).append(' ').append(items[i].getTitle()).append('|');
		}
		return out.toString();
	}

	/** Books (the feed's book among them) come first, then the subscriptions; either kind deletes. */
	@Test
	public void listsBooksAndSubscriptionsAndDeletesEither() throws Exception
	{
		File dir = folder.getRoot();
		Files.copy(new File("stubs/data/books/tyger.prc").toPath(), new File(dir, "tyger.prc").toPath());
		FolderPDBFactory factory = new FolderPDBFactory(dir);
		// Both managers share one factory over the folder, so the tool sees the files that either
		// one writes.
		LibraryTool library = new LibraryTool(new BookManager(factory), new FeedManager(factory, standIn.loader));
		assertNotNull(library.getFeedManager().subscribe("http://www.feedstore.example/feeds/rss.xml", null));

		LibraryItem[] items = library.list();
		assertEquals("0 www.feedstore.example_feeds_rss.xml.prc Reading Room News|0 tyger.prc The Tyger|"
			+ "1 www.feedstore.example_feeds_rss.xml.feed Reading Room News|", describe(items));

		// Deleting the subscription takes the feed's book with it: of the folder's files only the
		// copied book is left.
		assertTrue(library.delete(items[2]));
		assertEquals("[tyger.prc]", Arrays.toString(dir.list()));
		// After that the list holds only tyger.prc, and deleting it empties both the folder and
		// the list.
		assertTrue(library.delete(library.list()[0]));
		assertEquals(0, dir.list().length);
		assertEquals(0, library.list().length);
	}
}

/*
 * Exercises FeedManager end to end over a MemoryPDBFactory: subscribing fetches a feed through
 * standIn.loader, stores it as a feed record and writes a matching book, and StandIn.text reads
 * that book's text back. update, delete and the feed settings are judged by what ends up in
 * factory.files and in the book text. Anonymous subclasses of the loader or the factory force a
 * reply that is no feed, or a book that cannot be written. FeedWebSource is checked only on the
 * URL it builds for the image service.
 */
package com.ralvavex.common.library.rss;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.StandIn;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.WritePDB;
import com.ralvavex.common.library.LibrarySettings;
import com.ralvavex.common.library.PersistentSettingTool;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.example.HttpWebLoader;

import java.net.URLDecoder;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class FeedManagerTest
{
	/**
	 * Set up once for the whole class; its loader is what most tests here hand to FeedManager.
	 */
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * The tests append the file names rss.xml, rdf.xml, atom.xml, missing.xml and logo.jpg to this
	 * base.
	 */
	static final String FEEDS = "http://www.feedstore.example/feeds/";

	/** LibrarySettings is a singleton other tests load: start and end with its defaults. */
	@Before
	@After
	public void defaultSettings()
	{
		new PersistentSettingTool().load(new MemoryPDBFactory(), "none");
	}

	/**
	 * Joins the titles with a trailing '|', so books "A" and "B" give "A|B|" and an empty array
	 * gives "".
	 */
	private static String titles(BookItem[] books)
	{
		StringBuffer titles = new StringBuffer();
		for (int i = 0; i < books.length; i++)
		{
			titles.append(books[i].getTitle()).append('|');
		}
		return titles.toString();
	}

	/** RSS, RDF and Atom subscriptions become books that show the extracted articles. */
	@Test
	public void subscribesToEachFormatAndReadsItsBook() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		FeedManager feeds = new FeedManager(factory, standIn.loader);
		FeedItem rss = feeds.subscribe(FEEDS + "rss.xml", null);
		FeedItem rdf = feeds.subscribe(FEEDS + "rdf.xml", null);
		FeedItem atom = feeds.subscribe(FEEDS + "atom.xml", null);
		assertEquals("Reading Room News", rss.getTitle());
		assertEquals("Field Notes", rdf.getTitle());
		assertEquals("Workshop Log", atom.getTitle());
		assertEquals(3, feeds.list().length);
		// The books come back ordered by title, not by subscription order (rdf.xml was subscribed
		// second but its book comes first), so this string checks both that every subscription
		// wrote a book and the listing order.
		assertEquals("Field Notes|Reading Room News|Workshop Log|", titles(new BookManager(factory).list()));

		// createFeedBookIdentifier maps a feed's stored identifier to the identifier of its book,
		// which opens with the feed title and description before the articles.
		String text = StandIn.text(factory, factory.createFeedBookIdentifier(rss.getIdentifier()));
		assertTrue(text, text.startsWith("Reading Room News News from a small reading room. A new shelf for poems"));
		assertTrue(text, text.contains("Both are short enough to read standing up."));
		assertTrue(text, text.contains("On Friday evening we read two fables of Aesop aloud"));
		text = StandIn.text(factory, factory.createFeedBookIdentifier(rdf.getIdentifier()));
		assertTrue(text, text.contains("Six birds were counted near the old bridge."));
		text = StandIn.text(factory, factory.createFeedBookIdentifier(atom.getIdentifier()));
		assertTrue(text, text.contains("It holds twenty pages at a time."));
	}

	/** Known items keep their read state and article; an item not stored before is new. */
	@Test
	public void updateMarksNewItemsAndKeepsReadState() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		FeedManager feeds = new FeedManager(factory, standIn.loader);
		FeedItem item = feeds.subscribe(FEEDS + "rss.xml", null);
		RssFeed stored = item.getFeedData();
		// Both items of a fresh subscription start selected, and the feed image is downloaded.
		assertTrue(stored.getItem(0).selected && stored.getItem(1).selected);
		assertNotNull(stored.image);
		// Item 0 gets a stored article and item 1 is dropped from the stored feed, so the next
		// update must treat item 1 as new and leave item 0's article alone.
		stored.getItem(0).article = "<p>Kept article, longer than the title</p>";
		stored.removeItem(1);
		item.store.createPDB();

		// Re-read from the list so the item reflects the rewritten store rather than the objects
		// changed above.
		item = feeds.list()[0];
		// read state set in memory, not stored yet
		item.getFeedData().markAllRead();
		assertTrue(feeds.update(item, null));
		// Item 0 keeps the read state set in memory and is no longer selected; item 1, absent from
		// the store, comes back selected and unread.
		RssItem[] items = {feeds.list()[0].getFeedData().getItem(0), feeds.list()[0].getFeedData().getItem(1)};
		assertFalse(items[0].selected);
		assertFalse(items[0].unread);
		assertTrue(items[1].selected);
		assertTrue(items[1].unread);
		assertEquals("Fables & tea on Friday", items[1].title);
		// The book shows the kept article of item 0 instead of its downloaded one, plus the
		// freshly extracted article of item 1.
		String text = StandIn.text(factory, factory.createFeedBookIdentifier(item.getIdentifier()));
		assertTrue(text, text.contains("Kept article"));
		assertFalse(text, text.contains("Both are short enough"));
		assertTrue(text, text.contains("Tea is free. Bring a cup."));
	}

	/** Deleting a subscription deletes its book and the book's settings too. */
	@Test
	public void deleteRemovesFeedBookAndSettings() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		FeedManager feeds = new FeedManager(factory, standIn.loader);
		feeds.subscribe(FEEDS + "rss.xml", null);
		FeedItem atom = feeds.subscribe(FEEDS + "atom.xml", null);
		String book = factory.createFeedBookIdentifier(atom.getIdentifier());
		// An 80-byte settings record for the atom book, which delete has to remove along with the
		// feed and the book.
		factory.files.put(factory.getBookSettings(book), new byte[80]);

		// list() is indexed by atom's position in listFeeds(), so this relies on both listing
		// feeds in the same order.
		assertTrue(feeds.delete(feeds.list()[factory.listFeeds().indexOf(atom.getIdentifier())]));
		assertFalse(factory.files.containsKey(atom.getIdentifier()));
		assertFalse(factory.files.containsKey(book));
		assertFalse(factory.files.containsKey(factory.getBookSettings(book)));
		assertEquals(1, feeds.list().length);
		assertEquals("Reading Room News|", titles(new BookManager(factory).list()));
	}

	/** Feed settings turn article extraction and the feed image off. */
	@Test
	public void feedSettingsTurnExtractionAndImagesOff() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		// Changed on the shared settings instance; the @After method restores the defaults for
		// later tests.
		LibrarySettings.getInstance().getFeedSettings().setExtractArticles(false);
		LibrarySettings.getInstance().getFeedSettings().setDownloadImages(false);
		FeedItem item = new FeedManager(factory, standIn.loader).subscribe(FEEDS + "rss.xml", null);
		assertNull(item.getFeedData().image);
		String text = StandIn.text(factory, factory.createFeedBookIdentifier(item.getIdentifier()));
		// With extraction off the book holds the item title from the feed but not the article text
		// fetched from the item's page.
		assertTrue(text, text.contains("Fables & tea on Friday"));
		assertFalse(text, text.contains("Tea is free"));
	}

	/** A missing page or a reply that is no feed subscribes nothing and writes nothing. */
	@Test
	public void subscribeWithoutFeedGivesNull()
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		FeedManager feeds = new FeedManager(factory, standIn.loader);
		// Three failures: a feed file that is not found, an HTML article page, and a loader that
		// answers plain text for any URL.
		assertNull(feeds.subscribe(FEEDS + "missing.xml", null));
		assertNull(feeds.subscribe("http://www.feedstore.example/articles/a1.html", null));
		assertNull(new FeedManager(factory, new HttpWebLoader(new Properties())
		{
			public String getPageContent(String url, DownloadEventListener listener)
			{
				return "Service unavailable";
			}
		}).subscribe(FEEDS + "rss.xml", null));
		// An empty factory shows no feed record was left behind by any of the failed
		// subscriptions.
		assertTrue(factory.files.isEmpty());
		assertEquals(0, feeds.list().length);
	}

	/** A book that can't be written is reported, not taken for a subscription with its book. */
	@Test
	public void bookWriteFailureIsReported()
	{
		// Only identifiers ending in ".prc" get no writer, so the feed record can be written but
		// its book cannot.
		MemoryPDBFactory factory = new MemoryPDBFactory()
		{
			public WritePDB getWritePDB(String identifier, byte[] header)
			{
				// no room for the book
				return identifier.endsWith(".prc") ? null : super.getWritePDB(identifier, header);
			}
		};
		assertNull(new FeedManager(factory, standIn.loader).subscribe(FEEDS + "rss.xml", null));
	}

	/**
	 * Item images: an update of one item stores its image, and a generator used again points each
	 * item at its own image.
	 */
	@Test
	public void itemImagesReachBookAndStore() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		FeedItem item = new FeedManager(factory, standIn.loader).subscribe(FEEDS + "rss.xml", null);
		RssFeed feed = item.getFeedData();
		// Item 1 gets an image, updatePDB(1) stores that item and readFeed(true) reloads the feed,
		// so the assert checks the image survives the round trip.
		feed.getItem(1).image = new byte[] {1, 2, 3};
		item.store.updatePDB(1);
		item.store.readFeed(true);
		assertArrayEquals(new byte[] {1, 2, 3}, item.getFeedData().getItem(1).image);

		// The same generator runs twice, first with the feed image and then without it, so the
		// second book shows whether the item's image numbering depends on the earlier run.
		FeedPrcGenerator generator = new FeedPrcGenerator(factory);
		generator.generate(feed, "with-logo.prc");
		feed.image = null;
		generator.generate(feed, "without-logo.prc");
		ReadPDB book = factory.getReadPDB("without-logo.prc");
		String text = new String(book.getRecord(1), "UTF-8");
		// Adding 10 skips the characters of recindex=" and the value is read as exactly ten
		// digits.
		int at = text.lastIndexOf("recindex=\"") + 10;
		// one text record, then the images from record 2 on for recindex 1
		assertArrayEquals(new byte[] {1, 2, 3}, book.getRecord(1 + Integer.parseInt(text.substring(at, at + 10))));
	}

	/** An image URL with its own query goes to the image service as one parameter. */
	@Test
	public void sizedImageUrlIsOneParameter() throws Exception
	{
		// A one-element array lets the anonymous loader hand the requested URL back to the test.
		final String[] url = new String[1];
		new FeedWebSource(new HttpWebLoader(new Properties())
		{
			public byte[] downloadMobiImage(String u, DownloadEventListener listener)
			{
				url[0] = u;
				return null;
			}
		}).downloadSizedImage(FEEDS + "logo.jpg?w=1&h=2", "JPG", 50, null);
		// Only the first '?' starts the query, so the image URL's own '?' and '&' must be
		// percent-encoded for the query to split into exactly three parameters, the last decoding
		// to u= plus the whole URL.
		String[] params = url[0].substring(url[0].indexOf('?') + 1).split("&");
		assertEquals(3, params.length);
		assertEquals("u=" + FEEDS + "logo.jpg?w=1&h=2", URLDecoder.decode(params[2], "UTF-8"));
	}
}

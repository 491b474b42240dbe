/*
 * BookDownloader fetches a book file through a loader into a MemoryPDBFactory, reports to a
 * DownloadEventListener and returns the stored identifier, or null. The tests compare the saved
 * bytes with the file on disk, count listener events to check a cancel, and override the loader
 * and factory to cut the stream halfway while the file already exists. factory.files being empty
 * is the sign that a failed download left nothing.
 */
package com.ralvavex.common.library.webservice;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.StandIn;
import com.ralvavex.common.filesystem.WritePDB;
import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.example.HttpWebLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class BookDownloaderTest
{
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Records the events; progress answers false from the call numbered cancelAt on. */
	static class Listener implements DownloadEventListener
	{
		/**
		 * Holds a String for each begin, end, error and warn, and an Integer for each progress
		 * count, in call order.
		 */
		final Vector events = new Vector();
		final int cancelAt;

		Listener(int cancelAt)
		{
			this.cancelAt = cancelAt;
		}

		public void begin(int total) { events.addElement("begin " + total); }
		/**
		 * The count includes the event just added; with cancelAt 2, begin is event 1, the first
		 * progress is event 2 and returns true, and the second progress is event 3 and returns
		 * false. Integer.MAX_VALUE never cancels.
		 */
		public boolean progress(int read) { events.addElement(Integer.valueOf(read)); return events.size() <= cancelAt; }
		public void end() { events.addElement("end"); }
		public void error(String msg) { events.addElement("error " + msg); }
		public void warn(String msg) { events.addElement("warn " + msg); }
	}

	/** The served book is saved byte for byte, with progress, and opens showing its text. */
	@Test
	public void downloadsABookThatOpens() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		BookDownloader downloader = new BookDownloader(factory, standIn.loader);
		Listener listener = new Listener(Integer.MAX_VALUE);
		// The download link comes from the store's download information for book 1002 rather than
		// being written out here.
		String link = new StoreClient(standIn.loader).getDownloadInfo("1002").downloadLink;
		String id = downloader.download(link, listener);

		byte[] served = Files.readAllBytes(new File("stubs/data/books/hope.prc").toPath());
		assertArrayEquals(served, (byte[]) factory.files.get(id));
		assertEquals(served.length, downloader.getBytesRead());
		assertEquals("begin " + served.length, listener.events.firstElement());
		// The event before "end" is the last progress count, which equals the full file length.
		assertEquals(Integer.valueOf(served.length), listener.events.elementAt(listener.events.size() - 2));
		assertEquals("end", listener.events.lastElement());
		String text = StandIn.text(factory, id);
		assertTrue(text, text.contains("is the thing with feathers - That perches in the soul"));
	}

	/** A cancel from the listener deletes the partial file; a failed or wrong reply gives null. */
	@Test
	public void cancelAndFailuresLeaveNothing() throws Exception
	{
		MemoryPDBFactory factory = new MemoryPDBFactory();
		BookDownloader downloader = new BookDownloader(factory, standIn.loader);
		Listener listener = new Listener(2);
		assertNull(downloader.download("http://store.example/books/fables.prc", listener));
		// Three events: begin, a progress answered true, then the progress answered false; no
		// "end" follows a cancel.
		assertEquals(3, listener.events.size());
		assertFalse(listener.events.contains("end"));
		assertNull(downloader.download("http://store.example/books/missing.prc", null));
		// The feed file is served, but as a feed rather than a book, so it too must give null.
		assertNull(downloader.download("http://www.feedstore.example/feeds/rss.xml", null));
		assertTrue(factory.files.isEmpty());
	}

	/** A stream that ends before its length throws, and the file begun for it is deleted. */
	@Test
	public void cutStreamThrowsAndLeavesNothing() throws Exception
	{
		final byte[] served = Files.readAllBytes(new File("stubs/data/books/hope.prc").toPath());
		MemoryPDBFactory factory = new MemoryPDBFactory()
		{
			// as on a device, the file exists from the start of the download
			public WritePDB getWritePDB(String identifier, byte[] header)
			{
				// Storing the header at once makes the file exist before any data is read, so the
				// empty map after the exception shows the download deleted it.
				files.put(identifier, header);
				return super.getWritePDB(identifier, header);
			}
		};
		HttpWebLoader cut = new HttpWebLoader(new Properties())
		{
			public GetStreamResult getStream(String url)
			{
				GetStreamResult result = new GetStreamResult();
				result.contentType = "application/x-ralvavex-ebook";
				result.length = served.length;
				// The stream holds only the first half of the bytes while length announces all of
				// them.
				result.stream = new ByteArrayInputStream(served, 0, served.length / 2);
				return result;
			}
		};
		try
		{
			new BookDownloader(factory, cut).download("http://store.example/books/hope.prc", null);
			fail("a cut stream gave a book");
		}
		catch (IOException e)
		{
			assertTrue(factory.files.isEmpty());
		}
	}
}

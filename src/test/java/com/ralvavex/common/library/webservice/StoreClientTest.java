/*
 * Checks StoreClient against the book catalogue: genres, search by genre and by text, book details
 * with the cover turned into an image-service URL, and download information. Books that cannot be
 * downloaded, or unknown ids, carry the reply's error description, and search text reaches the
 * request as one query parameter.
 */
package com.ralvavex.common.library.webservice;

import com.ralvavex.common.StandIn;
import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.example.HttpWebLoader;

import java.io.File;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Properties;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class StoreClientTest
{
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Genres, search by genre and text, details with the cover, and download information. */
	@Test
	public void browsesTheStore()
	{
		StoreClient store = new StoreClient(standIn.loader);
		assertEquals(3, store.getGenres().length);
		// Genre names are looked up by id.
		assertEquals("Poetry & Verse", store.getGenreName("40"));

		// The genre id is the second argument and the search text the third; an empty string
		// applies no filter.
		StoreClient.BookSummary[] books = store.searchBooks("", "40", "");
		assertEquals(2, books.length);
		assertEquals("1001", books[0].identifier);
		assertEquals("1002", books[1].identifier);
		assertEquals("Hope Is the Thing with Feathers", books[1].title);
		assertEquals("Emily Dickinson", books[1].author);
		books = store.searchBooks("", "", "aesop");
		assertEquals("1003", books[0].identifier);
		assertEquals("12", books[0].genreId);
		assertEquals("Fables", books[0].genreName);
		assertEquals("$0.50", books[0].price);

		Hashtable details = store.getBookDetails("1001");
		assertEquals("The Tyger", details.get("Name"));
		assertEquals("William Blake", details.get("Author"));
		String cover = (String) details.get("Cover");
		// The details give a relative cover path; the client turns it into a store URL and puts
		// it, unencoded, in the image service query with type JPG and size 50.
		assertTrue(cover, cover.endsWith("image.aspx?t=JPG&s=50&u=http://store.example/covers/tyger.jpg"));

		StoreClient.DownloadInfo info = store.getDownloadInfo("1003");
		assertTrue(info.downloadable);
		assertEquals("http://store.example/books/fables.prc", info.downloadLink);
		// fileSize must match the length of the book file on disk.
		assertEquals(new File("stubs/data/books/fables.prc").length(), info.fileSize);
	}

	/** The search text goes into the query as one parameter, whatever it holds. */
	@Test
	public void searchTextIsOneParameter() throws Exception
	{
		final String[] url = new String[1];
		new StoreClient(new HttpWebLoader(new Properties())
		{
			public String getPageContent(String u, DownloadEventListener listener)
			{
				url[0] = u;
				return "";
			}
		}).searchBooks("", "40", "Fish & Chips");
		// Here the search text is the second parameter, after the genre id.
		String[] params = url[0].substring(url[0].indexOf('?') + 1).split("&");
		assertEquals(2, params.length);
		assertEquals("Search=Fish & Chips", URLDecoder.decode(params[1], "UTF-8"));
	}

	/** A book that can't be downloaded, or an unknown id, gives the reply's description. */
	@Test
	public void undownloadableBookGivesDescription()
	{
		StoreClient store = new StoreClient(standIn.loader);
		StoreClient.DownloadInfo info = store.getDownloadInfo("1004");
		assertFalse(info.downloadable);
		assertEquals("The Gettysburg Address cannot be downloaded", info.description);
		assertNull(info.downloadLink);
		// An unknown id is not downloadable either, and its details map carries the error text
		// under "Description".
		assertFalse(store.getDownloadInfo("999").downloadable);
		assertEquals("No book with ID 999", store.getBookDetails("999").get("Description"));
	}
}

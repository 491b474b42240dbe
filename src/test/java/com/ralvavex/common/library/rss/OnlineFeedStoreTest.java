/*
 * Checks OnlineFeedStore on the feed catalogue's genre and search replies, and checks that search
 * text reaches the request as a single query parameter by capturing the URL in an overridden
 * getPageContent.
 */
package com.ralvavex.common.library.rss;

import com.ralvavex.common.StandIn;
import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.example.HttpWebLoader;

import java.net.URLDecoder;
import java.util.Properties;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class OnlineFeedStoreTest
{
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Genres with names; search by genre or text gives feeds with their addresses. */
	@Test
	public void genresAndSearch()
	{
		OnlineFeedStore store = new OnlineFeedStore(standIn.loader);
		OnlineFeedStore.Genre[] genres = store.getGenres();
		assertEquals(3, genres.length);
		assertEquals("3", genres[0].id);
		assertEquals("Books & Reading", genres[1].name);

		// Empty strings apply no filter; the genre id is the third argument and the search text
		// the second.
		OnlineFeedStore.Feed[] found = store.searchFeed("", "", "8");
		assertEquals(1, found.length);
		assertEquals("Field Notes", found[0].name);
		assertEquals("8", found[0].genreId);
		assertEquals(17, found[0].downloads);
		assertEquals("http://www.feedstore.example/feeds/rdf.xml", found[0].url);
		assertEquals("Workshop Log", store.searchFeed("", "workshop", "")[0].name);
	}

	/** The search text goes into the query as one parameter, whatever it holds. */
	@Test
	public void searchTextIsOneParameter() throws Exception
	{
		final String[] url = new String[1];
		new OnlineFeedStore(new HttpWebLoader(new Properties())
		{
			public String getPageContent(String u, DownloadEventListener listener)
			{
				url[0] = u;
				return "";
			}
		}).searchFeed("", "Arts & Crafts", "");
		// With the '&' of "Arts & Crafts" encoded the query splits into exactly two parameters,
		// the search text being the first.
		String[] params = url[0].substring(url[0].indexOf('?') + 1).split("&");
		assertEquals(2, params.length);
		assertEquals("Search=Arts & Crafts", URLDecoder.decode(params[0], "UTF-8"));
	}
}

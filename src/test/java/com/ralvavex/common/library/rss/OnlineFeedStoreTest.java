package com.ralvavex.common.library.rss;

import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.StandIn;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class OnlineFeedStoreTest
{
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Genres with names and counts; search by genre or text gives feeds one can subscribe to. */
	@Test
	public void genresAndSearch()
	{
		OnlineFeedStore store = new OnlineFeedStore(standIn.loader);
		OnlineFeedStore.Genre[] genres = store.getGenres();
		assertEquals(3, genres.length);
		assertEquals("3", genres[0].id);
		assertEquals("Tech & Science (1)", genres[0].toString());
		assertEquals("Books & Reading", genres[1].name);

		OnlineFeedStore.Feed[] found = store.searchFeed("", "", "8");
		assertEquals(1, found.length);
		assertEquals("Field Notes", found[0].name);
		assertEquals("8", found[0].genreId);
		assertEquals(17, found[0].downloads);
		assertEquals("http://www.feedstore.example/feeds/rdf.xml", found[0].url);
		assertEquals("Workshop Log", store.searchFeed("", "workshop", "")[0].name);
		assertEquals(3, store.searchFeed("", "", "").length);
		assertEquals(0, store.searchFeed("", "field", "3").length);

		FeedItem feed = new FeedManager(new MemoryPDBFactory(), standIn.loader).subscribe(found[0].url, null);
		assertEquals("Field Notes", feed.getTitle());
	}
}

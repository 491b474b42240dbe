package com.ralvavex.common.library.rss;

import com.ralvavex.common.StandIn;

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

		OnlineFeedStore.Feed[] found = store.searchFeed("", "", "8");
		assertEquals(1, found.length);
		assertEquals("Field Notes", found[0].name);
		assertEquals("8", found[0].genreId);
		assertEquals(17, found[0].downloads);
		assertEquals("http://www.feedstore.example/feeds/rdf.xml", found[0].url);
		assertEquals("Workshop Log", store.searchFeed("", "workshop", "")[0].name);
	}
}

package com.ralvavex.common.library.rss;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.LibraryItem;

/**
 * A subscription of the library: a feed kept in its own PDB, and the book generated from it.
 */
public class FeedItem implements LibraryItem
{
	/** The identifier of the feed's PDB */
	private final String identifier;

	/** The feed data */
	private RssFeed feedData = new RssFeed();

	/** Stores the feed data in the feed's PDB */
	final FeedPdbStore store;

	/** The identifier of the book generated from this feed, or null */
	String privLocalBookIdentifier = null;

	/** Constructor */
	FeedItem(String identifier, PDBFactory factory)
	{
		this.identifier = identifier;
		store = new FeedPdbStore(this, factory);
	}

	/** Gets the identifier of the feed's PDB */
	public String getIdentifier()
	{
		return identifier;
	}

	/** Gets the feed's title */
	public String getTitle()
	{
		return feedData.title;
	}

	/** Returns SUBSCRIBTION */
	public int getItemType()
	{
		return SUBSCRIBTION;
	}

	/** Returns the feed data */
	public RssFeed getFeedData()
	{
		return feedData;
	}

	/** Replaces the feed data */
	void setFeedData(RssFeed feedData)
	{
		this.feedData = feedData;
	}

	/** Called when the feed data was replaced; nothing is derived from it */
	void invalidate()
	{
	}
}

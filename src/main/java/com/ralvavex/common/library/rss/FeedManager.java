package com.ralvavex.common.library.rss;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.LibrarySettings;
import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.common.net.WebLoader;

import java.util.Vector;

/**
 * Manages the subscriptions: lists, subscribes, updates and deletes feeds, and turns each feed
 * into a book of the library.
 */
public class FeedManager
{
	/** The factory giving access to the feed and book files */
	private final PDBFactory pdbFactory;

	/** The web loader */
	private final WebLoader loader;

	/** Constructor */
	public FeedManager(PDBFactory factory, WebLoader loader)
	{
		this.pdbFactory = factory;
		this.loader = loader;
	}

	/** Returns the subscriptions, in the factory's order; never null */
	public FeedItem[] list()
	{
		Vector ids = pdbFactory.listFeeds();
		FeedItem[] feeds = new FeedItem[ids == null ? 0 : ids.size()];
		for (int i = 0; i < feeds.length; i++)
		{
			feeds[i] = new FeedItem((String) ids.elementAt(i), pdbFactory);
			feeds[i].store.readFeed(false);
		}
		return feeds;
	}

	/** Deletes a subscription together with the book generated from it */
	public boolean delete(FeedItem item)
	{
		if (item.privLocalBookIdentifier != null)
		{
			pdbFactory.deletePDB(pdbFactory.getBookSettings(item.privLocalBookIdentifier));
			pdbFactory.deletePDB(item.privLocalBookIdentifier);
		}
		return pdbFactory.deletePDB(item.getIdentifier());
	}

	/**
	 * Subscribes to a feed and generates its book.
	 * @return the new subscription, or null when the address gave no feed or its book could not
	 *         be written (the subscription is then kept, and can be updated again)
	 */
	public FeedItem subscribe(String url, DownloadEventListener listener)
	{
		FeedItem item = new FeedItem(pdbFactory.createFeedIdentifier(url), pdbFactory);
		item.setFeedData(new RssFeed(url));
		return update(item, listener) ? item : null;
	}

	/**
	 * Loads the feed again, keeps the read state of the items already known, marks the others as
	 * new, and generates the feed's book again.
	 * @return false when the address gave no feed (nothing is written then) or when the book could
	 *         not be written
	 */
	public boolean update(FeedItem item, DownloadEventListener listener)
	{
		FeedSettings settings = LibrarySettings.getInstance().getFeedSettings();
		if (settings == null)
		{
			settings = new FeedSettings();
		}
		String url = item.getFeedData().url;
		RssFeed newFeed = new FeedLoader(loader).parseFeed(url, true, settings.isDownloadImages(), listener).feed;
		if (newFeed == null)
		{
			return false;
		}

		// The stored items, and the identifier of the generated book (a new subscription has no file)
		Vector ids = pdbFactory.listFeeds();
		// The items held in memory carry the read state the application set (markAllRead, unread)
		RssFeed heldFeed = item.getFeedData();
		boolean known = ids != null && ids.contains(item.getIdentifier()) && item.store.readFeed(true);
		RssFeed oldFeed = item.getFeedData();
		FeedWebSource webSource = new FeedWebSource(loader);
		for (int i = 0; i < newFeed.getItemCount(); i++)
		{
			RssItem newItem = newFeed.getItem(i);
			int found = known ? oldFeed.findItem(newItem) : -1;
			if (found >= 0)
			{
				RssItem oldItem = oldFeed.getItem(found);
				int held = heldFeed.findItem(newItem);
				newItem.selected = false;
				newItem.unread = (held >= 0 ? heldFeed.getItem(held) : oldItem).unread;
				newItem.article = oldItem.article;
				newItem.image = oldItem.image;
			}
			else if (settings.isExtractArticles())
			{
				String article = webSource.fetchExtractedPage(newItem.link, listener);
				if (article != null && article.length() > 0)
				{
					newItem.article = article;
				}
			}
		}

		if (item.privLocalBookIdentifier == null)
		{
			item.privLocalBookIdentifier = pdbFactory.createFeedBookIdentifier(item.getIdentifier());
		}
		item.setFeedData(newFeed);
		item.store.createPDB();
		return new FeedPrcGenerator(pdbFactory).generate(newFeed, item.privLocalBookIdentifier);
	}
}

package com.ralvavex.common.library;

import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.library.rss.FeedItem;
import com.ralvavex.common.library.rss.FeedManager;

/**
 * This class is responsible for librairy management.
 * It gathers and unifies books and subscriptions.
 */
public class LibraryTool
{
	/** The book manager */
	private final BookManager bookManager;

	/** The susbscription/feed manager */
	private final FeedManager feedManager;

	/** Constructor */
	public LibraryTool(BookManager bm, FeedManager fm)
	{
		bookManager = bm;
		feedManager = fm;
	}

	/** Asks for all books and subscriptions */
	public LibraryItem[] list()
	{
		// Get books
		BookItem[] books = bookManager.list();

		// Get Subscription
		FeedItem[] feeds = feedManager.list();

		// Merge the two tables
		LibraryItem[] items = new LibraryItem[books.length + feeds.length];

		for (int i = 0; i < books.length; i++)
		{
			items[i] = books[i];
		}

		for (int j = 0; j < feeds.length; j++)
		{
			items[books.length + j] = feeds[j];
		}

		return items;
	}

	/** Deletes the corresponding item  */
	public boolean delete(LibraryItem item)
	{
		if (item.getItemType() == LibraryItem.BOOK)
			return bookManager.delete((BookItem) item);
		else
			return feedManager.delete((FeedItem) item);
	}

	/** Returns the book manager */
	public BookManager getBookManager()
	{
		return bookManager;
	}

	/** Returns the susbscription/feed manager */
	public FeedManager getFeedManager()
	{
		return feedManager;
	}
}

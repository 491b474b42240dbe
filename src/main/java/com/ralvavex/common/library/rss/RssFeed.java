package com.ralvavex.common.library.rss;

import java.util.Date;
import java.util.Vector;

/**
 * A channel's header fields plus its ordered items. String fields default to "" rather than null.
 */
public class RssFeed
{
    // Feed informations
    public String title = "";
    public String description = "";
    public String link = "";
    public String url = "";
    public byte image[] = null;
	public String imageUrl = "";
    public String language = "en-us";
    public String pubDate = "";
    public String copyright = "";
    public String ttl = "";
    public Date date = null;
    public String version = "unknown";
    
    // Feed items
    private Vector items = new Vector();
    
    
    /**
     * Create a dummy RssFeed.
     */
    public RssFeed()
    {
    }
    
    
    /**
     * Create a new empty RssFeed
     * 
     * @param url The feed address
     */
    public RssFeed(String url)
    {
        this.url = url;
        // Stamped with the creation time; the no-argument constructor leaves date null.
        date = new Date();
    }

    
    /**
     * Return the count of items in the channel.
     * 
     * @return The item count
     */
    public final int getItemCount()
    {
        return items.size();
    }
    
    
    /**
     * Return the RssItem at position idx.
     * 
     * @param idx The position of the item in the feed
     * @return The requested item
     */
    public RssItem getItem(int idx)
    {
        // Throws ArrayIndexOutOfBoundsException when idx is outside 0 to getItemCount() - 1.
        return (RssItem) items.elementAt(idx);
    }
    
    
    /**
     * Append an item to the channel.
     * 
     * @param item The item to add
     */
    public final void addItem(RssItem item)
    {
        items.addElement(item);
        // Sets the back-reference so the item knows its feed; removeItem and clearItems leave it
        // set.
        item.feed = this;
    }
    
    
    /**
     * Remove the item at position idx.
     */
    public final void removeItem(int idx)
    {
        items.removeElementAt(idx);
    }
    
    
    
    /**
     * Clear the item list.
     */
    public final void clearItems()
    {
        items.removeAllElements();
    }

    /**
     * Search an item in the feed based on it's title.
     * 
     * @param item The item to search for
     * @return The position of the matching item. -1 if not found.
     */
    public final int findItem(RssItem item)
    {
        // Items match on equal titles only, and the first match wins. Both the given title and
        // every stored title must be non-null.
        log("searchItem", "Searching " + item.title);
        int sz = items.size();
        for(int i=0; i<sz; i++)
        {
            RssItem t = (RssItem) items.elementAt(i);
            log("searchItem", "    " + t.title);
            if(t.title.equals(item.title))
            {
                log("searchItem", "    Found!");
                return i;
            }
        }
        log("searchItem", "    NOT found!");
        return -1;
    }
    
    
    /**
     * Count the number of selected items.
     * 
     * @return The items count
     */
    public final int countSelected()
    {
        int n = 0;
        int sz = items.size();
        for(int i=0; i<sz; i++)
        {
            RssItem it = (RssItem) items.elementAt(i);
            if(it.selected) n++;
        }
        return n;
    }
    
    
    /**
     * Count the number of unread items.
     * 
     * @return The unread count
     */
    public int countUnread()
    {
        int n = 0;
        int sz = items.size();
        for(int i=0; i<sz; i++)
        {
            RssItem it = (RssItem) items.elementAt(i);
            if(it.unread) n++;
        }
        return n;
    }
    
    
    /**
     * Mark all the items as read
     */
    public final void markAllRead()
    {
        int sz = items.size();
        for(int i=0; i<sz; i++)
        {
            RssItem it = (RssItem) items.elementAt(i);
            // Only unread changes; selected is left as it was.
            it.unread = false;
        }
    }
    
    
    private void log(String func, String msg)
    {
    }
}

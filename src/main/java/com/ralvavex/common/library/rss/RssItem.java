package com.ralvavex.common.library.rss;

/**
 * One entry of an RssFeed. The feed reference is set by RssFeed.addItem.
 */
public class RssItem
{
    // Item informations
    public String title = "";
    public String summary = "";
    public String link = "";
    public String date = "";
    public String article = "";

    // Feed reference
    protected RssFeed feed = null;
    
    // Post informations
    public boolean selected = true;
    /**
     * New items start both selected and unread.
     */
    public boolean unread = true;
    
    // Image informations
    public byte image[] = null;
    
    /**
     * Create a new empty RssItem.
     */
    protected RssItem()
    {
    }
    
    
    /**
     * Check if this item has an image.
     * 
     * @return True if an image is set.
     */
    public final boolean hasImage()
    {
    	return image != null;
    }
}

package com.ralvavex.common.library.rss;

import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.common.net.HtmlTokenizer;
import com.ralvavex.common.net.WebLoader;
import com.ralvavex.common.parser.Scanner;

/**
 * This class is capable of loading RSS channels from the Internet
 */
public class FeedLoader
{
    // The web loader
    private WebLoader loader = null;
    
    /**
     * Level of the channel children (title, link, item, image) below rss and channel. Their own
     * children sit one level deeper. The RDF and Atom parsers use ITEM_DEPTH - 1 for the level
     * directly under the root.
     */
    private static final int ITEM_DEPTH = 3;
    private static final int ITEM_CHILD_DEPTH = ITEM_DEPTH + 1;
    
    /**
     * empty means the download returned no text; unrecognized means the root tag matched no known
     * format. In both cases feed stays null.
     */
    public class ParseResult
    {
        public RssFeed feed = null;
        public boolean empty = false;
        public boolean unrecognized = false;
        
        public ParseResult(boolean empty, boolean unrecognized)
        {
            this.empty = empty;
            this.unrecognized = unrecognized;
        }
    }
    
    
    /**
     * Create and RssFeed reader.
     * 
     * @param loader The loader to use
     */
    protected FeedLoader(WebLoader loader)
    {
        this.loader = loader;
    }
    
    
    /**
     * The RSS XML parser.
     * This function parses a RSS channel XML stream an fill an RssFeed
     * 
     * @param url The url of the feed
     * @param parseItems True to build the complete RssFeed, false to scan only header
     * @param parseImages True to download available images
     * @param listener The download event listener/
     * @return The parse result
     */
    public final ParseResult parseFeed(String url, boolean parseItems, boolean parseImages, DownloadEventListener listener)
    {
        // Load the XML data
        ParseResult result;
        RssFeed feed = null;
        String xmlData = loader.getPageContent(url, listener);
        // An empty reply is reported as empty rather than parsed. getPageContent must not return
        // null here.
        if(xmlData.length() == 0)
        {
            log("parseRssFeed", "HTTP get returned no data");
            result = new ParseResult(true, false);
            return result;
        }
        
        // Create the HTML tokenizer
        HtmlTokenizer tokenizer = new HtmlTokenizer(xmlData, true);
        
        String node;
        
        //--------------------------------------------------------------------------------
        // This is the root node
        // Only the first tag decides the format. rss must match exactly, while rdf:RDF and feed
        // are prefix matches. A reply without any tag is not a feed either.
        node = tokenizer.nextTag() ? tokenizer.getTagName() : "";
        if(node.equals("rss"))
        {
            feed = parseRss(tokenizer, url, parseItems, parseImages, listener);
        }
        else if(node.startsWith("rdf:RDF"))
        {
            feed = parseRdf(tokenizer, url, parseItems, listener);
        }
        else if(node.startsWith("feed"))
        {
            feed = parseAtom(tokenizer, url, parseItems, parseImages, listener);
        }
        else
        {
            log("parseRssFeed", "This is not a RSS feed (" + node + "," + tokenizer.getAttributes() + ")");
            result = new ParseResult(false, true);
            return result;
        }
        
        log("parseRssFeed", "Feed has been loaded :");
        log("parseRssFeed", "    " + feed.getItemCount() + " items");
        log("parseRssFeed", "    title=" + feed.title);
        log("parseRssFeed", "    url=" + feed.url);
        
        result = new ParseResult(false, false);
        result.feed = feed;
        return result;
    }
    
    
    /**
     * Parse a Rss feed.
     * The method will parse the XML tags until it reach the end of the channel informations.
     * 
     * @param tokenizer The XML tag reader
     * @param url The current URL
     * @param parseItems True to load all the items too
     * @param parseImages True to download images too
     * @param listener The download event listener
     * @return The created RSS feed
     */
    private RssFeed parseRss(HtmlTokenizer tokenizer, String url, boolean parseItems, boolean parseImages, DownloadEventListener listener)
    {
        RssFeed feed = new RssFeed(url);
        
        // The root tag is still the current tag, so its version attribute is read here.
        String version = tokenizer.getAttribute("version");
        if(version == null)
        {
            feed.version = "RSS ?.?";
        }
        else
        {
            feed.version = "RSS " + version;
        }
        
        // Item tags flush the previous item, so the first item tag has nothing to flush.
        boolean first = true;
        RssItem item = new RssItem();
        while(tokenizer.nextTag())
        {
            //--------------------------------------------------------------------------------
            // This is for the main channel children 
            if(tokenizer.getLevel() == ITEM_DEPTH)
            {
                if(tokenizer.getTagName().equals("title"))
                {
                    feed.title = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("description"))
                {
                    feed.description = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("link"))
                {
                    feed.link = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("language"))
                {
                    feed.language = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("copyright"))
                {
                    feed.copyright = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("pubDate"))
                {
                    feed.pubDate = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("ttl"))
                {
                    feed.ttl = tokenizer.getContent();
                }
                // Item boundaries are tracked only when parseItems is set. Otherwise item fields
                // are still filled but never added.
                if(parseItems)
                {
                    if(tokenizer.getTagName().equals("item"))
                    {
                        if(!first)
                        {
                            feed.addItem(item);
                            item = new RssItem();
                        }
                        
                        first = false;
                    }
                }
            }
            
            // This is for the image and item children
            if(tokenizer.getLevel() == ITEM_CHILD_DEPTH)
            {
                // A url under the image element. With parseImages off the image is neither
                // recorded nor downloaded.
                if(parseImages)
                {
                    if(tokenizer.getTagName().equals("url"))
                    {
                        log("parseRssFeed", "Downloading feed image");
                        feed.imageUrl = tokenizer.getContent();
                        feed.image = loader.downloadMobiImage(tokenizer.getContent(), listener);
                    }
                }
                // Fill-in the data
                if(tokenizer.getTagName().equals("title"))
                {
                    String title = tokenizer.getContent();
                    // Item titles and links are passed through Scanner.decode; channel fields are
                    // not. The summary receives the title too.
                    title = Scanner.decode(title);
                    item.title = title;
                    item.summary = title;
                }
                if(tokenizer.getTagName().equals("description"))
                {
                    tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("link"))
                {
                    item.link = Scanner.decode(tokenizer.getContent()).trim();
                }
                if(tokenizer.getTagName().equals("pubDate"))
                {
                    item.date = tokenizer.getContent();
                }
            }
        }
        if(parseItems)
        {
            // Flushes the pending item, since item tags only flush the one before them. With
            // parseItems set one item is always appended, blank if the channel had none.
            feed.addItem(item);
        }
        
        // If no title, this is probably not RSS
        if(feed.title == null)
        {
            return null;
        }
        
        return feed;
    }
    
    
    /**
     * Parse an RDF feed.
     * 
     * @param tokenizer The XML tag reader
     * @param url The current URL
     * @param parseItems True to load all the items too
     * @param listener The download event listener
     * @return The created RSS feed
     */
    private RssFeed parseRdf(HtmlTokenizer tokenizer, String url, boolean parseItems, DownloadEventListener listener)
    {
        RssFeed feed = new RssFeed(url);
        
        feed.version = "RDF";
        
        // In RDF, items are siblings of the channel under the root. An item tag therefore sits at
        // ITEM_DEPTH - 1 and its fields at ITEM_DEPTH.
        RssItem item = new RssItem();
        boolean inItem = false;
        boolean first = true;
        while(tokenizer.nextTag())
        {
            //--------------------------------------------------------------------------------
            // This is for the main channel children 
            if(tokenizer.getLevel() == ITEM_DEPTH - 1)
            {
                if(tokenizer.getTagName().equals("item"))
                {
                    inItem = true;
                    if(parseItems)
                    {
                        if(!first)
                        {
                            feed.addItem(item);
                            item = new RssItem();
                        }
                        
                        first = false;
                    }
                }
            }
            else if(tokenizer.getLevel() == ITEM_DEPTH)
            {
                // inItem is never cleared, so channel fields at ITEM_DEPTH are read only until the
                // first item tag.
                if(!inItem)
                {
                    // Only the first title is kept, so a later title at this level, such as an
                    // image title, does not replace the channel title.
                    if(feed.title.length() == 0)
                    {
                        if(tokenizer.getTagName().equals("title"))
                        {
                            feed.title = tokenizer.getContent();
                        }
                    }
                    if(tokenizer.getTagName().equals("description"))
                    {
                        feed.description = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("link"))
                    {
                        feed.link = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("dc:language"))
                    {
                        feed.language = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("dc:publisher"))
                    {
                        feed.copyright = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("dc:date"))
                    {
                        feed.pubDate = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("syn:updateFrequency"))
                    {
                        // Converts updates per day into minutes between updates: a frequency of 2
                        // gives 1440 / 2 = 720. Zero or a non-number leaves ttl as it was.
                        try
                        {
                            feed.ttl = Integer.toString(24*60 / Integer.parseInt(tokenizer.getContent().trim()));
                        }
                        catch(Exception e)
                        {
                            // Ignored
                        }
                    }
                    // parseRdf takes no parseImages flag, so an image url found here is always
                    // downloaded.
                    if(tokenizer.getTagName().equals("url"))
                    {
                        feed.imageUrl = tokenizer.getContent();
                        feed.image = loader.downloadMobiImage(tokenizer.getContent(), listener);
                    }
                }
                else
                {
                    // Fill-in the data
                    if(tokenizer.getTagName().equals("title"))
                    {
                        item.title = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("link"))
                    {
                        item.link = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("dc:date"))
                    {
                        item.date = tokenizer.getContent();
                    }
                    if(tokenizer.getTagName().equals("description") || tokenizer.getTagName().equals("dc:description"))
                    {
                        item.summary = tokenizer.getContent();
                    }
                }
                // Item tags nested at ITEM_DEPTH are handled too and share the same first flag as
                // those at ITEM_DEPTH - 1.
                if(parseItems)
                {
                    if(tokenizer.getTagName().equals("item"))
                    {
                        if(!first)
                        {
                            feed.addItem(item);
                            item = new RssItem();
                        }
                        
                        first = false;
                    }
                }
            }
        }
        if(parseItems)
        {
            feed.addItem(item);
        }
        
        // If no title, this is probably not RSS
        if(feed.title == null)
        {
            return null;
        }
        
        return feed;
    }
    
    
    /**
     * Parse a ATOM feed.
     * 
     * @param tokenizer The XML tag reader
     * @param url The current URL
     * @param parseItems True to load all the items too
     * @param parseImages True to download images too
     * @param listener The download event listener
     * @return The created RSS feed
     */
    private RssFeed parseAtom(HtmlTokenizer tokenizer, String url, boolean parseItems, boolean parseImages, DownloadEventListener listener)
    {
        RssFeed feed = new RssFeed(url);
        
        String version = tokenizer.getAttribute("version");
        if(version == null)
        {
            feed.version = "ATOM ?.?";
        }
        else
        {
            feed.version = "ATOM " + version;
        }
        
        boolean first = true;
        RssItem item = new RssItem();
        // inEntry is set by the first entry tag and never cleared. Before it, only tags at
        // ITEM_DEPTH - 1, the direct children of the root feed element, update the feed. Deeper
        // tags fill the pending item.
        boolean inEntry = false;
        while(tokenizer.nextTag())
        {
            if(parseItems)
            {
                // Entry tags are matched at any level.
                if(tokenizer.getTagName().equals("entry"))
                {
                    inEntry = true;
                    if(!first)
                    {
                        feed.addItem(item);
                        item = new RssItem();
                    }
                    
                    first = false;
                }
            }
            //--------------------------------------------------------------------------------
            if(inEntry || (tokenizer.getLevel() != ITEM_DEPTH - 1))
            {
                // This is for the image and entry children
                if(parseImages)
                {
                    if(tokenizer.getTagName().equals("url"))
                    {
                        log("parseRssFeed", "Downloading feed image");
                        feed.imageUrl = tokenizer.getContent();
                        feed.image = loader.downloadMobiImage(tokenizer.getContent(), listener);
                    }
                }
                // Fill-in the data
                if(tokenizer.getTagName().equals("title"))
                {
                    String title = tokenizer.getContent();
                    title = Scanner.decode(title);
                    item.title = title;
                    item.summary = title;
                }
                if(tokenizer.getTagName().equals("content"))
                {
                    tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("link"))
                {
                    // Atom links carry the address in the href attribute rather than as content.
                    item.link = Scanner.decode(tokenizer.getAttribute("href")).trim();
                }
                if(tokenizer.getTagName().equals("issued"))
                {
                    item.date = tokenizer.getContent();
                }
            }
            else
            {
                // This is for the feed information children
                if(tokenizer.getTagName().equals("title"))
                {
                    feed.title = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("tagline"))
                {
                    feed.description = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("link"))
                {
                    feed.link = tokenizer.getAttribute("href");
                }
                if(tokenizer.getTagName().equals("language"))
                {
                    feed.language = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("copyright"))
                {
                    feed.copyright = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("pubDate"))
                {
                    feed.pubDate = tokenizer.getContent();
                }
                if(tokenizer.getTagName().equals("ttl"))
                {
                    feed.ttl = tokenizer.getContent();
                }
            }
        }
        // Flushes the pending entry the same way as in parseRss. With parseItems set one item is
        // always appended.
        if(parseItems)
        {
            feed.addItem(item);
        }
        
        // If no title, this is probably not RSS
        if(feed.title == null)
        {
            return null;
        }
        
        return feed;
    }
    
    private void log(String func, String msg)
    {
    }
}

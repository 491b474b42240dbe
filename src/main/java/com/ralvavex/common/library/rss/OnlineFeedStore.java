/*
 * Fetches a genre list and feed search results from a remote XML web service and turns them into
 * arrays of small value objects. getGenres downloads and parses the genre XML only on its first
 * call and keeps the result in a cached vector that later calls reuse. searchFeed builds a query
 * string and parses a fresh reply on every call. Both walk the reply tag by tag with
 * HtmlTokenizer, start a new record at each record tag, and store the pending record once more
 * after the loop.
 */
package com.ralvavex.common.library.rss;

import com.ralvavex.common.net.HtmlTokenizer;
import com.ralvavex.common.net.WebLoader;

import java.util.Vector;

public class OnlineFeedStore
{
    // Genre list
    public class Genre
    {
        public String name;
        public String id;
        public String count;
        public String toString() { return name + " (" + count + ")"; }
    }
    
    
    // Feed reference
    public class Feed
    {
        public String name;
        public String url;
        public String language;
        public int downloads;
        public String contributor;
        public String genreId;
        public String genre;
        public String toString() { return name; }
    }
    
    
    // The web loader to use
    private WebLoader loader;
    private String genresUrl = "http://www.feedstore.example/webservices/enews/genres.asp";
    private String searchUrl = "http://www.feedstore.example/webservices/enews/search.asp";
    
    // Cache the genre list
    private Vector genres = null;
    
    
    /**
     * Create and initialize a new OnlineFeedStore.
     * 
     * @param loader The web loader to use
     */
    public OnlineFeedStore(WebLoader loader)
    {
        this.loader = loader;
    }
    
    
    /**
     * Read the genres XML.
     */
    private void parseGenres()
    {
        // The cache is created before the download, so getGenres, which only calls this while
        // genres is null, never triggers a second fetch.
        genres = new Vector();
        
        String data = loader.getPageContent(genresUrl, null);
        HtmlTokenizer tags = new HtmlTokenizer(data, true);
        
        String genreId = null;
        String count = null;
        String name = null;
        while(tags.nextTag())
        {
            if(tags.getTagName().equals("Genre"))
            {
                // A genre is stored only when the next Genre tag arrives or the loop ends. Name
                // and count are never reset, so a genre lacking one of them inherits the previous
                // genre's value.
                if(genreId != null) addGenre(genreId, name, count);
                String tmp = tags.getAttributes();
                // Drops the first four characters and the final one of the raw attribute text. For
                // id="12" (length 7), substring(4, 6) gives 12. Attribute text shorter than five
                // characters throws.
                genreId = tmp.substring(4, tmp.length() - 1);
            }
            else if(tags.getTagName().equals("Name"))
            {
                name = tags.getContent();
                // Only &amp; is unescaped; other entities stay as received.
                name = RssTextUtil.replaceAll(name, "&amp;", "&");
            }
            else if(tags.getTagName().equals("Count"))
            {
                count = tags.getContent();
            }
        }
        if(genreId != null) addGenre(genreId, name, count);
    }
    
    
    /**
     * Add a genre to the list.
     */
    private void addGenre(String id, String name, String count)
    {
        Genre g = new Genre();
        g.id = id;
        g.name = name;
        g.count = count;
        genres.addElement(g);
    }
    
    
    /**
     * Return a list of genres.
     * 
     * @return The array of available genres
     */
    public Genre[] getGenres()
    {
        if(genres == null) parseGenres();
        log("loadGenres", "" + genres.size() + " items found");
        // Each call returns a new array, but the Genre objects inside it are the cached ones.
        Genre[] list = new Genre[genres.size()];
        for(int i=0; i<genres.size(); i++)
        {
            list[i] = (Genre) (genres.elementAt(i));
        }
        return list;
    }
    
    
    /**
     * Search the RSS library.
     * 
     * @param action The action name (empty for search)
     * @param search The search text (can be empty)
     * @param genreId The ID of the genre (can bee empty)
     * @return The matching news
     */
    public Feed[] searchFeed(String action, String search, String genreId)
    {
        log("searchFeed", "Searching (" + search + ") for (" + genreId + ")");
        
        // Parameters
        String params = "";
        // All three arguments must be non-null; empty ones are left out. For example, action "",
        // search "news" and genre "3" give Search=news&GenreID=3&lang=en. Only the search text is
        // URL-encoded.
        if(action.length() > 0)
        {
            params = "Action=" + action;
        }
        if(search.length() > 0)
        {
            if(params.length() > 0) params += "&"; 
            params += "Search=" + RssTextUtil.urlEncode(search);
        }
        if(genreId.length() > 0)
        {
            if(params.length() > 0) params += "&"; 
            params += "GenreID=" + genreId;
        }
        if(params.length() > 0) params += "&"; 
        params += "lang=en";
        
        String url = searchUrl + "?" + params;
        log("searchFeed", url);
        String xml = loader.getPageContent(url, null);
        
        HtmlTokenizer tags = new HtmlTokenizer(xml, true);
        
        Vector list = new Vector();
        boolean first = true;
        Feed f = new Feed();
        
        while(tags.nextTag())
        {
            // New item
            if(tags.getTagName().equals("Item"))
            {
                // The first Item tag keeps filling the initial record. Each later Item tag stores
                // the previous record and starts a new one. Tags seen before the first Item also
                // fill the first record.
                if(!first)
                {
                    list.addElement(f);
                    f = new Feed();
                }
                else
                {
                    first = false;
                }
            }
            
            if(tags.getTagName().equals("Name"))
            {
                f.name = tags.getContent();
            }
            
            if(tags.getTagName().equals("Genre"))
            {
                String tmp = tags.getAttributes();
                // Uses the same offset trimming as the genre list, then reads the tag's content as
                // the genre name.
                f.genreId = tmp.substring(4, tmp.length() - 1);
                f.genre = tags.getContent();
            }
            
            if(tags.getTagName().equals("Contributor"))
            {
                f.contributor = tags.getContent();
            }
            
            if(tags.getTagName().equals("NbDownload"))
            {
                // Content that is not an integer throws NumberFormatException, which ends the
                // whole search.
                f.downloads = Integer.parseInt(tags.getContent());
            }
            
            if(tags.getTagName().equals("Language"))
            {
                f.language = tags.getContent();
            }
            
            if(tags.getTagName().equals("Url"))
            {
                f.url = tags.getContent();
            }
        }
        
        // Add last item
        if(f.name != null)
        {
            // The trailing record is kept only if it has a name, so a reply with no Name tag
            // yields an empty array.
            list.addElement(f);
            f = new Feed();
        }
        
        // Convert to array
        Feed[] feeds = new Feed[list.size()];
        for(int i=0; i<list.size(); i++) feeds[i] = (Feed) list.elementAt(i);
        log("searchFeed", "" + feeds.length + " matching items found");
        return feeds;
    }
    
    private void log(String func, String msg)
    {
    }
}

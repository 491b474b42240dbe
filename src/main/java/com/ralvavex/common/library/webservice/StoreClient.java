package com.ralvavex.common.library.webservice;

import com.ralvavex.common.library.rss.RssTextUtil;
import com.ralvavex.common.net.HtmlTokenizer;
import com.ralvavex.common.net.WebLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to query
 * the e-commerce web service for books info.
 **/
public class StoreClient
{
    /**
     * Manages HTTP requests
     **/
    private WebLoader loader;
    /**
     * URL of the genres web service
     **/
    private String genresUrl = "http://store.example/webservices/ebooks/genres.asp";
    /**
     * URL of the search web service
     **/
    private String searchUrl = "http://store.example/webservices/ebooks/search.asp";
    /**
     * URL of the download information web service
     **/
    private String downloadUrl = "http://store.example/webservices/download/demo.asp";
    /**
     * URL of the details web service
     **/
    private String detailsUrl = "http://store.example/webservices/ebooks/Details.asp";
    /**
     * URL prefix of the image proxy
     **/
    private String imageUrlPrefix = "http://images.example/prototypes/image.aspx?t=JPG&s=50&u=http://store.example";
    /**
     * Hashtable of genres.
     * This must be initialized (see below)
     **/
    private Hashtable genreTable = null;

    /**
     * Creates a new StoreClient
     *
     * @param webLoader the invoked WebLoader implementation
     **/
    public StoreClient(WebLoader webLoader)
    {
        loader = webLoader;
    }

    /**
     * Uses the genre web service to fill genreTable
     * with pairs of IDs and names
     **/
    private void loadGenres()
    {
        // Create the hashtable
        genreTable = new Hashtable();

        // Get data
        String xml = loader.getPageContent(genresUrl, null);

        // Parse XML
        HtmlTokenizer tokenizer = new HtmlTokenizer(xml, true);
        // Any XML parser that provides an "equivalent" functionality
        // can be use here...

        // Loop in XML data
        while (tokenizer.nextTag())
        {
            if (tokenizer.getTagName().equals("Item"))
            {
                String id = tokenizer.getAttributes().substring(4,tokenizer.getAttributes().length()-1);
                // <Item ID="40">
                String name = tokenizer.getContent();

                // Translate "&amp;" chars
                name = RssTextUtil.replaceAll(name,"&amp;","&");

                genreTable.put(id, name);
            }
        }
    }

    public Genre[] getGenres()
    {
        if (genreTable == null) loadGenres();

        // Dump a bit
        log("loadGenres", "" + genreTable.size() + " items found");

        Genre[] genres = new Genre[genreTable.size()];
        Enumeration names = genreTable.elements();
        Enumeration ids = genreTable.keys();

        int i = 0;
        while (names.hasMoreElements())
        {
            Genre genre = new Genre();
            genre.id = (String) ids.nextElement();
            genre.name = (String) names.nextElement();
            genres[i] = genre;
            i++;
        }

        return genres;
    }

    public String getGenreName(String id)
    {
        if (genreTable == null) loadGenres();
        return (String) genreTable.get(id);
    }

    /**
     * Uses the search web service
     * @return the matching books
     **/
    public BookSummary[] searchBooks(String action, String genreId, String searchString)
    {
        log("searchBook", "Searching (" + action + ") for genre (" + genreId + ")");

        // Build parameters
        String params = "";
        if (action.length()>0)
            params = "Action=" + action;
        if (genreId.length()>0)
        {
            if (params.length()>0) params += "&";
            params += "GenreID=" + genreId;
        }
        if (searchString.length()>0)
        {
            if (params.length()>0) params += "&";
            params += "Search=" + RssTextUtil.urlEncode(searchString);
        }
        String url = searchUrl + "?" + params;

        // Build the WebService call
        log("searchBook", url);

        // Call the WebService
        String xml = loader.getPageContent(url, null);
        log("searchBook", "WebService called");

        // Parse XML
        HtmlTokenizer tokenizer = new HtmlTokenizer(xml, true);
        // Any XML parser that provides an "equivalent" functionality
        // can be use here...

        // Loop in XML data
        Vector items = new Vector();
        boolean newItem = true;
        BookSummary item = new BookSummary();
        String id = "";
        String lastId = "";
        while (tokenizer.nextTag())
        {
            if (tokenizer.getTagName().equals("Item"))
            {
                // <Item ID="1228">
                lastId = tokenizer.getAttributes().substring(4,tokenizer.getAttributes().length()-1);
                if (id.length()==0) id = lastId;
                if (!newItem)
                {
                    item.identifier = id;
                    id = lastId;
                    items.addElement(item);
                    item = new BookSummary();
                } else
                {
                    newItem = false;
                }
            }

            if (tokenizer.getTagName().equals("Name"))
            {
                item.title = tokenizer.getContent();
            }
            if (tokenizer.getTagName().equals("Genre"))
            {
                // <Genre ID="12">History</Genre>
                item.genreId = tokenizer.getAttributes().substring(4,tokenizer.getAttributes().length()-1);
                item.genreName = tokenizer.getContent();
            }
            if (tokenizer.getTagName().equals("Cover"))
            {
                item.cover = tokenizer.getContent();
            }
            if (tokenizer.getTagName().equals("Author"))
            {
                item.author = tokenizer.getContent();
            }
            if (tokenizer.getTagName().equals("FormattedSitePrice"))
            {
                item.price = tokenizer.getContent();
            }
        }

        if (item.title != null)
        {
            item.identifier = id;
            items.addElement(item);
            item = new BookSummary();
        }

        BookSummary[] itemArray = new BookSummary[items.size()];
        for(int i = 0; i<items.size();i++)
        {
            itemArray[i] = (BookSummary) items.elementAt(i);
        }
        log("search", "" + itemArray.length + " matching books found");
        return itemArray;
    }

    public class BookSummary
    {
        public String identifier;
        public String title;
        public String cover;
        public String author;
        public String price;
        public String genreId;
        public String genreName;

        public String toString()
        {
            return title;
        }
    }

    public class Genre
    {
        public String name;
        public String id;

        public String toString()
        {
            return name;
        }
    }


    public class DownloadInfo
    {
        public String downloadLink;
        public int fileSize;
        public boolean downloadable;
        public String description;
    }

    public DownloadInfo getDownloadInfo(String identifier)
    {
        // Build the WebService call
        String url = downloadUrl + "?BookID=" + identifier +
                "&CommerceId=YOUR_COMMERCE_ID&BookBuyURL=&Output=XML";

        // Call the WebService
        String xml = loader.getPageContent(url, null);

        // Parse XML
        HtmlTokenizer tokenizer = new HtmlTokenizer(xml);
        // Any XML parser that provides an "equivalent" functionality
        // can be use here...

        // Loop in XML data
        String downloadLink = null;
        int fileSize = 0;
        String description = null;
        while (tokenizer.nextTag())
        {
            if (tokenizer.getTagName().equals("DownloadLink"))
            {
                downloadLink = tokenizer.getContent();
            }
            if (tokenizer.getTagName().equals("FileSize"))
            {
                try
                {
                    fileSize = Integer.parseInt(tokenizer.getContent());
                } catch(Exception e)
                {
                    // Ignored
                }
            }
            if (tokenizer.getTagName().equals("Description"))
            {
                description = tokenizer.getContent();
            }
        }

        DownloadInfo info = new DownloadInfo();
        if (description == null)
        {
            info.downloadLink = downloadLink;
            info.fileSize = fileSize;
            info.downloadable = true;
        } else
        {
            // Something went wrong and the response has an error message
            info.downloadable = false;
            info.description = description;
        }

        return info;
    }

    private String buildImageUrl(String url)
    {
        return imageUrlPrefix + url;
    }

    public Hashtable getBookDetails(String identifier)
    {
        log("getBookDetails", "Searching book " + identifier);
        Hashtable retVal = new Hashtable();

        // Build the WebService call
        String url = detailsUrl + "?ID=" + identifier;

        // Call the WebService
        String xml = loader.getPageContent(url, null);

        // Parse XML
        HtmlTokenizer tokenizer = new HtmlTokenizer(xml, true);
        // Any XML parser that provides an "equivalent" functionality
        // can be use here...

        // Loop in XML data
        while (tokenizer.nextTag())
        {
            if (!tokenizer.getTagName().equals("Item"))
            {
                String name = tokenizer.getTagName();
                if (name.equals("Cover"))
                {
                    String coverUrl = buildImageUrl(tokenizer.getContent());
                    retVal.put(name, coverUrl);
                } else
                {
                    retVal.put(name, tokenizer.getContent());
                }
            }
        }

        return retVal;
    }

    private void log(String method, String msg)
    {
    }
}

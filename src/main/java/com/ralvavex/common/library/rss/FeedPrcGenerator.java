/*
 * Builds a PRC book from an RssFeed. generate resets the inherited buffers and registers the
 * images in a fixed order: three icons, the optional feed image, then each item image in item
 * order. appendBody then writes HTML: a title page with a linked table of items, followed by one
 * page-broken section per item, and writePRC saves it under the filename with the feed title. The
 * image index fields are shared between the two methods. appendBody counts up from firstItemImage,
 * so it relies on item images having been given consecutive indices in the same item order it
 * walks.
 */
package com.ralvavex.common.library.rss;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PRCGenerator;

public class FeedPrcGenerator extends PRCGenerator
{
	/**
	 * Indices returned by addImage; -1 means no image has been recorded yet.
	 */
	private int enewsImage = -1;
	private int newItemImage = -1;
	private int unreadItemImage = -1;
	private int feedImage = -1;
	private int firstItemImage = -1;

    /**
     * Constructor for the FeedPrcGenerator.
     */
    protected FeedPrcGenerator(PDBFactory pdbFactory)
    {
        super(pdbFactory);
    }    

    /**
     * Generate the topic.
     * @param rssfeed the feed you want to read.
     * @param filename the filename where you want to write.
     * @return false when the book could not be written.
     */
    protected boolean generate(RssFeed rssfeed, String filename)
    {    	
    	log("generate", "Generating...");
    	reset();     
    	// Cleared on each call so that only an image added during this run can become the first
    	// item image.
    	firstItemImage = -1;
    	
    	enewsImage = addImage("/com/ralvavex/common/library/rss/enews.gif");
    	newItemImage = addImage("/com/ralvavex/common/library/rss/new_item.gif");
		unreadItemImage = addImage("/com/ralvavex/common/library/rss/notread_item.gif");
		if(rssfeed.image != null)
		{
			feedImage = addImage(rssfeed.image);
		}
    	for(int i=0;i<rssfeed.getItemCount();i++)
	    {
	    	RssItem item = rssfeed.getItem(i);
	    	if(item.hasImage())
	    	{
	    		int idx = addImage(item.image);
	    		// Only the first item image index is kept; appendBody reaches the others by
	    		// counting up from it.
	    		if(firstItemImage == -1)
		    	{
		    		firstItemImage = idx;
		    	}
	    	}
	    }
    	appendBody(rssfeed);	
    	// Any exception from writing is turned into a false result instead of being thrown to the
    	// caller.
    	try
    	{
    		writePRC(filename, rssfeed.title);
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
    	return true;
    }    
    
    /**
     * private method that renders all the content.
     * @param rssfeed the feed you want to render.
     */
    private final void appendBody(RssFeed rssfeed)
    {	
    	appendHtml("<html><body><center>");
    	
    	appendImage(enewsImage);
    	appendHtml("<font size=+3><b>");
    	appendHtml(rssfeed.title);
    	appendHtml("</b><br><br>");

    	if(rssfeed.image != null)
    	{
    		appendImage(feedImage);
    	}
    	
    	appendHtml("</b><br><br>");
    	
    	appendHtml(rssfeed.description);
    	appendHtml("</font></center><br><br>");
    	
    	if(PRCGenerator.isVerboseEnabled()==true)
    	{
    		appendHtml("<FONT SIZE=+2><B>=== VERBOSE MODE ====</B></FONT><BR>");
    	} 
    	
    	
    	appendHtml("<FONT SIZE=-1>");
    	for(int i=0;i<rssfeed.getItemCount();i++)
		{
			RssItem item = rssfeed.getItem(i);
			// Each table entry links to a new anchor, and the second loop marks each item section
			// with appendAnchorLocation(i) in the same item order.
			appendAnchorLink(getNewAnchor());
			
			// Selected wins over unread: a selected unread item shows only the new-item icon.
			if(item.selected==true)
			{
				appendImage(newItemImage);
				appendHtml("&nbsp;");
				
			}
			else
			{
				if(item.unread==true)
				{
					appendImage(unreadItemImage);
					appendHtml("&nbsp;");
				}
			}
			appendHtml(item.title);
			appendHtml("</A><BR><BR>");
		}
    	
        appendHtml(rssfeed.date.toString());
        appendHtml("</FONT><BR>");
        
        int imageIndex = firstItemImage;
        
		for(int i=0;i<rssfeed.getItemCount();i++)
		{
			RssItem item = rssfeed.getItem(i);
			appendHtml(" <mbp:pagebreak/>");			
			
			appendAnchorLocation(i);			
			appendHtml("<B>");
			if(item.selected==true)
			{
				appendImage(newItemImage);
				appendHtml("&nbsp;");
			}
			else
			{
				if(item.unread==true)
				{
					appendImage(unreadItemImage);
					appendHtml("&nbsp;");
				}
			}
			appendHtml("<A href=\""+escapeHtml(item.link)+"\">");
			appendHtml(item.title);
			appendHtml("</A></B><BR>");
				
			// Only items with images advance the index. For example, if items 0 and 2 have images
			// and firstItemImage is 5, item 0 shows 5 and item 2 shows 6.
			if(item.hasImage())
			{				   	
				appendImage(imageIndex);
				appendHtml("&nbsp;");
				imageIndex++;
			}
			
			if(PRCGenerator.isVerboseEnabled()==true)
	    	{
				appendHtml(escapeHtml(item.link)+"<BR>");
				appendHtml("<B>=======ORIGINAL CONTENT========</B><BR>");
	            appendHtml(item.summary);
	            appendHtml("<BR><B>=======EXTRACED CONTENT========</B><BR>");
	            appendHtml(item.article);
	    	}
			else
			{
				// Shows the longer of the article and the summary; when their lengths are equal,
				// the summary is shown.
				if(item.article.length()>item.summary.length())
				{
					appendHtml(item.article);
				}
				else
				{
					appendHtml(item.summary);
				}
			}
		}
		appendHtml("</body></html>");
    }

    /**
     * Encodes a text value for use in HTML content or a quoted attribute.
     * @param value the text.
     * @return the encoded text.
     */
    private static String escapeHtml(String value)
    {
    	// Null becomes an empty string. Each of the five special characters becomes an entity, so
    	// "a<b" becomes "a&lt;b"; every other character is copied as is.
    	if(value == null)
    	{
    		return "";
    	}
    	StringBuffer sb = new StringBuffer(value.length());
    	for(int i=0;i<value.length();i++)
    	{
    		char c = value.charAt(i);
    		switch(c)
    		{
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}

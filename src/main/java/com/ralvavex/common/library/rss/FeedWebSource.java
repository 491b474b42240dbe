package com.ralvavex.common.library.rss;

import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.common.net.WebLoader;

public class FeedWebSource
{
	/**
	 * This class is the source of the web resources for feeds:
	 * article extraction and image download.
	 */

	private WebLoader webLoader=null;
	private boolean failed = false; // Let's remember we've got a problem .
	private String extractUrl = "http://www.feedservice.example/prototypes/extract.aspx?c=c&";
	private String imageUrl = "http://www.feedservice.example/prototypes/image.aspx?";

	/**
	 *	Constructor.
	 */
	public FeedWebSource(WebLoader loader)
	{
		webLoader = loader;		
	}

	/**
	 * The public method that extracts a page from the Web
	 * @param source the page URL you want to extract
	 */
	public String fetchExtractedPage(String source,DownloadEventListener listener)
	{
		// Do nothing if we've encounterated a problem.
		if(failed){return null;}
		
		// finally call the page
		String s = extractUrl + "o=o&u="+this.encodeUrl(source);
		String ret = webLoader.getPageContent(s,listener);
		if(ret==null)
		{
			failed = true;
		}
		return ret;
	}

	/**
	 * Encodes the URL for the value of a query parameter.
	 * @param original the URL
	 * @return the encoded URL.
	 */
	private String encodeUrl(String original)
	{
		return RssTextUtil.urlEncode(original);
	}
	
	/**
	 * Download a resized Image from the web (In Mobi format)
	 * @param originalUrl the original image Url
	 * @param mode the destination mode
	 * @param size the destination size
	 * @param listener DownloadListener
	 * @return the downloaded image or null
	 */
	public byte[] downloadSizedImage(String originalUrl,String mode,int size,DownloadEventListener listener)
	{
		String s = imageUrl + "t="+mode+"&s="+size+"&u="+encodeUrl(originalUrl);
		return webLoader.downloadMobiImage(s,listener);
	}
	
	/**
	 * Download an original image from the web
	 * @param originalUrl the original image Url
	 * @param listener DownloadListener
	 * @return the downloaded image or null
	 */
	public byte[] downloadImage(String originalUrl,DownloadEventListener listener)
	{
		String s = extractUrl + "i=i&u="+encodeUrl(originalUrl);
		return webLoader.downloadMobiImage(s,listener);
	}
}

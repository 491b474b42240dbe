package com.ralvavex.common.library.rss;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the feed settings, kept as record 1 of the settings file.
 */
public class FeedSettings
{
	/** Whether the feed images are downloaded */
	private boolean downloadImages = true;

	/** Whether the articles of new items are fetched through the extraction service */
	private boolean extractArticles = true;

	public final boolean isDownloadImages()
	{
		return downloadImages;
	}

	public final void setDownloadImages( boolean downloadImages )
	{
		this.downloadImages = downloadImages;
	}

	public final boolean isExtractArticles()
	{
		return extractArticles;
	}

	public final void setExtractArticles( boolean extractArticles )
	{
		this.extractArticles = extractArticles;
	}

	public void read( DataInputStream dis ) throws IOException
	{
		downloadImages = dis.readBoolean();
		extractArticles = dis.readBoolean();
	}

	public void write( DataOutputStream dos ) throws IOException
	{
		// Must write fields in the same order read expects.
		dos.writeBoolean( downloadImages );
		dos.writeBoolean( extractArticles );
	}
}

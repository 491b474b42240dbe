package com.ralvavex.common.net;

import java.io.InputStream;

/**
 * Loads web content given a url.
 */
public interface WebLoader {

	/**
	 * Returns the web content given a url
	 * 
	 * @return a String containing the content found at the url.
	 */
	public abstract String getPageContent(String url,
			DownloadEventListener listener);

	/**
	 * Returns image data downloaded given a url
	 */
	public abstract byte[] downloadMobiImage(String url,
			DownloadEventListener listener);

	/**
	 * Just a function to download the raw bytes
	 */
	public abstract DownloadResult downloadBytes(String url,
			DownloadEventListener listener);

	// Download counter
	abstract public long getDownloadCounter();

	/**
	 * Restarts the count that getDownloadCounter reports.
	 */
	abstract public void resetDownloadCounter();

	// Return an object wrapping the InputStream and a length property
	abstract public GetStreamResult getStream(String url);

	// To be used with getStream
	static public class GetStreamResult {
		private Object extra;
		public InputStream stream;
		public int length;
		public String contentType;

		/**
		 * Keeps extra for the implementation; stream, length and contentType are left for the
		 * loader to fill.
		 */
		public GetStreamResult(Object extra) {
			super();
			this.extra = extra;
		}

		public GetStreamResult() {
			super();
		}
	}

	// DownloadResult for the downloadBytes function
	static public class DownloadResult {
		/**
		 * Both fields start as null; whoever returns this object fills them.
		 */
		public byte[] data;
		public String contentType;
	}

}

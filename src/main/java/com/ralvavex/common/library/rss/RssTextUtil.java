package com.ralvavex.common.library.rss;

/**
 * Text helpers for feed and web-service replies.
 */
public class RssTextUtil
{
	private RssTextUtil()
	{
	}

	/**
	 * Replaces every occurrence of a literal string.
	 * @param text the text to search
	 * @param from the string to replace
	 * @param to the replacement
	 * @return the text with each occurrence of from replaced by to
	 */
	public static String replaceAll(String text, String from, String to)
	{
		StringBuffer result = new StringBuffer();
		int start = 0;
		int found;
		while ((found = text.indexOf(from, start)) >= 0)
		{
			result.append(text.substring(start, found)).append(to);
			start = found + from.length();
		}
		return result.append(text.substring(start)).toString();
	}
}

package com.ralvavex.common.library.rss;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers for feed and web-service requests and replies.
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

	/**
	 * Encodes a text for a query-string value: each UTF-8 byte other than a letter, a digit or
	 * one of "-_.~" becomes %XX, so "Tom & Jerry" gives "Tom%20%26%20Jerry".
	 * @param text the text
	 * @return the encoded text
	 */
	public static String urlEncode(String text)
	{
		byte[] bytes;
		try
		{
			bytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = text.getBytes();
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			char c = (char) (bytes[i] & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
			{
				result.append(c);
			}
			else
			{
				result.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return result.toString();
	}
}

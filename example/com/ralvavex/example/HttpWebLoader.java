package com.ralvavex.example;

import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.common.net.WebLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The device's HTTP WebLoader. Its setting is a host map: a host name to the base URL that
 * replaces "http://HOST" (e.g. store.example=http://localhost:8080/store.example), the rest of
 * the URL kept as it is. Hosts not in the map are fetched as they are.
 */
public class HttpWebLoader implements WebLoader
{
	private final Map<?, ?> hosts;
	private long downloaded;

	public HttpWebLoader(Map<?, ?> hosts)
	{
		this.hosts = hosts;
	}

	/** The URL to open: the mapped host replaced, spaces percent-encoded. */
	String map(String url)
	{
		if (url.startsWith("http://"))
		{
			int end = 7;
			while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
			{
				end++;
			}
			Object base = hosts.get(url.substring(7, end));
			if (base != null)
			{
				url = base + url.substring(end);
			}
		}
		return url.replace(" ", "%20");
	}

	/** Opens the URL; null unless the server answers 2xx. */
	private HttpURLConnection open(String url)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(map(url)).openConnection();
			if (connection.getResponseCode() / 100 == 2)
			{
				return connection;
			}
			connection.disconnect();
		}
		catch (Exception e)
		{
			// fails below
		}
		return null;
	}

	/** The body, or null on failure; a listener may cancel through progress. */
	private byte[] read(HttpURLConnection connection, DownloadEventListener listener)
	{
		if (connection == null)
		{
			return null;
		}
		try (InputStream in = connection.getInputStream())
		{
			if (listener != null)
			{
				listener.begin(connection.getContentLength());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
				downloaded += n;
				if (listener != null && !listener.progress(out.size()))
				{
					return null;
				}
			}
			if (listener != null)
			{
				listener.end();
			}
			return out.toByteArray();
		}
		catch (Exception e)
		{
			if (listener != null)
			{
				listener.error(e.toString());
			}
			return null;
		}
	}

	public String getPageContent(String url, DownloadEventListener listener)
	{
		HttpURLConnection connection = open(url);
		byte[] data = read(connection, listener);
		if (data == null)
		{
			return "";
		}
		String type = connection.getContentType();
		int charset = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		try
		{
			return new String(data, charset < 0 ? "UTF-8" : type.substring(charset + 8).trim());
		}
		catch (Exception e)
		{
			return new String(data, Charset.forName("UTF-8"));
		}
	}

	public byte[] downloadMobiImage(String url, DownloadEventListener listener)
	{
		return read(open(url), listener);
	}

	public DownloadResult downloadBytes(String url, DownloadEventListener listener)
	{
		HttpURLConnection connection = open(url);
		byte[] data = read(connection, listener);
		if (data == null)
		{
			return null;
		}
		DownloadResult result = new DownloadResult();
		result.data = data;
		result.contentType = connection.getContentType();
		return result;
	}

	public long getDownloadCounter()
	{
		return downloaded;
	}

	public void resetDownloadCounter()
	{
		downloaded = 0;
	}

	/** The open stream with the Content-Type as sent and the Content-Length; null on failure. */
	public GetStreamResult getStream(String url)
	{
		HttpURLConnection connection = open(url);
		if (connection == null)
		{
			return null;
		}
		try
		{
			GetStreamResult result = new GetStreamResult(connection);
			result.stream = connection.getInputStream();
			result.length = connection.getContentLength();
			result.contentType = connection.getContentType();
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}

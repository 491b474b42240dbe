package com.ralvavex.common;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookViewManager;
import com.ralvavex.example.HttpWebLoader;
import com.ralvavex.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Properties;
import org.junit.rules.ExternalResource;

/** The stand-in server on a free port, and the example's WebLoader mapping the four hosts to it. */
public class StandIn extends ExternalResource
{
	public HttpServer server;
	public HttpWebLoader loader;

	protected void before() throws Exception
	{
		server = StandInServer.start(0, new File("stubs/data"));
		Properties hosts = new Properties();
		for (String host : StandInServer.HOSTS)
		{
			hosts.put(host, "http://localhost:" + server.getAddress().getPort() + "/" + host);
		}
		loader = new HttpWebLoader(hosts);
	}

	protected void after()
	{
		server.stop(0);
	}

	/** The words drawn on every page of a book, opened on a 400x600 page. */
	public static String text(PDBFactory factory, String id) throws Exception
	{
		FakeDevice dev = new FakeDevice();
		BookViewManager view = new BookViewManager(factory, dev, dev, null);
		view.layout.setSize(400, 600);
		view.openBook(new BookItem(id, factory), false);
		StringBuffer text = new StringBuffer();
		for (int page = 0; page < 30; page++)
		{
			dev.clear();
			view.layout.drawPage(dev);
			text.append(dev.words()).append(' ');
			if (!view.navigator.isNextPagePossible())
			{
				break;
			}
			view.navigator.nextPage();
		}
		view.closeBook();
		return text.toString();
	}
}

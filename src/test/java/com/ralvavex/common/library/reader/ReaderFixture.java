package com.ralvavex.common.library.reader;

import com.ralvavex.common.FakeDevice;
import com.ralvavex.common.MemoryPDBFactory;
import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.library.PersistentSettingTool;
import com.ralvavex.common.parser.SearchThread;
import org.junit.Before;

import java.util.Vector;

/** What the tests of the view jobs share: a library in memory, the device, books of numbered words. */
class ReaderFixture
{
	final MemoryPDBFactory factory = new MemoryPDBFactory();
	final FakeDevice device = new FakeDevice();

	/** Default view settings, whatever another test left loaded. */
	@Before
	public void defaultSettings()
	{
		new PersistentSettingTool().load(new MemoryPDBFactory(), "none");
	}

	/** Paragraphs of 20 numbered words w0 w1 ..., the word before each 150th word replaced. */
	static String words(int count, String every150)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			text.append(i % 20 == 0 ? "</p><p>" : " ").append(i % 150 == 75 && every150 != null ? every150 : "w" + i);
		}
		return text.toString();
	}

	/** A markup book built with PRCGenerator from the body's HTML. */
	String book(String id, String body) throws Exception
	{
		PRCGenerator generator = new PRCGenerator(factory);
		generator.appendHtml("<html><body><p>" + body + "</p></body></html>");
		generator.writePRC(id, id);
		return id;
	}

	BookViewManager open(String id) throws Exception
	{
		BookViewManager view = new BookViewManager(factory, device, device, null);
		view.layout.setSize(300, 400);
		view.openBook(new BookItem(id, factory), true);
		return view;
	}

	String page(BookViewManager view)
	{
		device.clear();
		view.layout.drawPage(device);
		return device.words();
	}

	/** The drawn run of this text: {text, x, y, colour, font, width}. */
	Object[] run(String text)
	{
		for (int i = 0; i < device.texts.size(); i++)
		{
			Object[] run = (Object[]) device.texts.elementAt(i);
			if (run[0].equals(text))
			{
				return run;
			}
		}
		throw new AssertionError("not drawn: " + text);
	}

	static int at(Object[] run, int field)
	{
		return ((Integer) run[field]).intValue();
	}

	/** The words drawn inside the fills of this colour, after drawing the page. */
	String marked(BookViewManager view, int colour)
	{
		page(view);
		StringBuffer words = new StringBuffer();
		for (int f = 0; f < device.fills.size(); f++)
		{
			int[] fill = (int[]) device.fills.elementAt(f);
			for (int i = 0; fill[4] == colour && i < device.texts.size(); i++)
			{
				Object[] run = (Object[]) device.texts.elementAt(i);
				int x = at(run, 1), y = at(run, 2) + ((Font) run[4]).getHeight() / 2;
				if (x >= fill[0] && x + at(run, 5) <= fill[0] + fill[2] && y >= fill[1] && y < fill[1] + fill[3])
				{
					words.append(words.length() > 0 ? " " : "").append(run[0]);
				}
			}
		}
		return words.toString();
	}

	/** Waits until every search thread has ended. */
	static void joinSearchThreads() throws InterruptedException
	{
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
		{
			if (threads[i] instanceof SearchThread)
			{
				threads[i].join();
			}
		}
	}

	/** Records what a search reports. */
	static class Events implements SearchEvents
	{
		final Vector found = new Vector();
		Boolean closed;
		int progress = -1;

		public void init(int maxnode, int maxdoc) {}
		public void setPogression(int current) { progress = current; }
		public boolean mustStop() { return false; }
		public void found(FoundItem item) { found.addElement(item); }
		public void close(boolean stopped) { closed = Boolean.valueOf(stopped); }

		Events await() throws InterruptedException
		{
			joinSearchThreads();
			return this;
		}

		FoundItem hit(int i)
		{
			return (FoundItem) found.elementAt(i);
		}
	}
}

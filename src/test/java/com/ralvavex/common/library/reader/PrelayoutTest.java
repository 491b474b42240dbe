/*
 * Tests background page layout in BookViewManager. Each view gets a Utilities whose invokeLater
 * only queues the Runnable in a Vector, so the test itself decides when, and on which thread, a
 * queued layout runs. The first test compares pages against a view opened without prelayouting.
 * The second runs a queued task after closeBook, inside a thread group that collects anything
 * thrown. The third starts the queued task while the shown page is being painted, then checks that
 * the shown page's text colour is kept.
 */
package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import com.ralvavex.common.FakeDevice;
import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.util.Utilities;
import org.junit.Test;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PrelayoutTest extends ReaderFixture
{
	@Test
	public void theNextPageIsLaidOutInTheBackgroundAndTurnedTo() throws Exception
	{
		// The reference view has no background layout, so its pages give the expected text after
		// one turn and after a jump to page 5.
		String id = book("p", words(1000, null));
		BookViewManager plain = open(id);
		plain.navigator.nextPage();
		String second = page(plain);
		plain.navigator.gotoPage(5);
		plain.navigator.nextPage();
		String sixth = page(plain);

		final Vector tasks = new Vector();
		BookViewManager view = new BookViewManager(factory, device, device, null);
		view.layout.setSize(300, 400);
		// Nothing queued here runs until the test takes it from tasks and calls run on this
		// thread.
		view.layout.enablePrelayouting(new Utilities()
		{
			public void invokeLater(Runnable r)
			{
				tasks.addElement(r);
			}
		});
		view.openBook(new BookItem(id, factory), false);
		// Opening the book must queue exactly one layout, the one for the next page.
		assertEquals(1, tasks.size());
		((Runnable) tasks.elementAt(0)).run();
		// The task has filled prelayoutPageBuffer, and turning the page must reuse that very
		// object instead of laying the page out again, hence assertSame.
		TextLine laidOut = view.prelayoutPageBuffer;
		view.navigator.nextPage();
		assertSame(laidOut, view.currentPage);
		assertEquals(2, view.position.getCurrentPageNumber());
		assertEquals(second, page(view));
		// a jump drops the background page; the next page is laid out after the jump
		((Runnable) tasks.elementAt(0)).run();
		view.navigator.gotoPage(5);
		view.navigator.nextPage();
		assertEquals(sixth, page(view));
	}

	/** A layout queued by a page turn and run only after the book is closed starts nothing. */
	@Test
	public void aLayoutQueuedBeforeTheBookIsClosedDoesNotRunAfterIt() throws Exception
	{
		final Vector tasks = new Vector(), failed = new Vector();
		BookViewManager view = new BookViewManager(factory, device, device, null);
		view.layout.setSize(300, 400);
		view.layout.enablePrelayouting(new Utilities()
		{
			public void invokeLater(Runnable r)
			{
				tasks.addElement(r);
			}
		});
		view.openBook(new BookItem(book("q", words(1000, null)), factory), false);
		view.navigator.nextPage();
		view.closeBook();
		// the queue runs the task in a group that collects what its threads throw
		ThreadGroup group = new ThreadGroup("queue")
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				failed.addElement(e);
			}
		};
		// The task queued by the last nextPage runs on its own thread inside group, so a Throwable
		// from it, or from any thread it starts in that group, reaches uncaughtException and is
		// added to failed.
		Thread queue = new Thread(group, (Runnable) tasks.lastElement());
		queue.start();
		queue.join();
		Thread[] started = new Thread[4];
		// The task may have started threads, so the test waits for each of them (up to four)
		// before reading failed.
		for (int i = group.enumerate(started) - 1; i >= 0; i--)
		{
			started[i].join();
		}
		// Comparing against "[]" puts any collected Throwable into the failure message.
		assertEquals("[]", failed.toString());
	}

	/** The shown page keeps its own font and colour while the next page is painted in the background. */
	@Test
	public void theShownPageIsPaintedWholeWhileTheNextIsPaintedInTheBackground() throws Exception
	{
		final Vector tasks = new Vector();
		// Holds the graphics of the page that was being painted when the background task was
		// started.
		final FakeDevice[] shown = new FakeDevice[1];
		final CountDownLatch backgroundPainted = new CountDownLatch(1);
		FakeDevice screen = new FakeDevice()
		{
			public BufferedImage getBufferedImage(int width, int height)
			{
				final FakeDevice page = new FakeDevice()
				{
					// The shown page's first font starts the background page, which may paint meanwhile.
					public void setFont(Font font)
					{
						super.setFont(font);
						if (!tasks.isEmpty())
						{
							// The task runs on the painting thread, and the wait of up to 500 ms
							// lets a background paint it starts finish while the shown page is
							// still mid-paint.
							shown[0] = this;
							((Runnable) tasks.remove(0)).run();
							try
							{
								backgroundPainted.await(500, TimeUnit.MILLISECONDS);
							}
							catch (InterruptedException e)
							{
							}
						}
					}
				};
				return new BufferedImage()
				{
					public Graphics getGraphics() { return page; }
					// Disposing any graphics but the shown page's counts the latch down, which
					// ends the wait in setFont.
					public void disposeGraphics() { if (page != shown[0]) backgroundPainted.countDown(); }
				};
			}
		};
		BookViewManager view = new BookViewManager(factory, screen, screen, null);
		view.layout.setSize(300, 400);
		view.layout.enablePrelayouting(new Utilities()
		{
			public void invokeLater(Runnable r)
			{
				tasks.addElement(r);
			}
		});
		view.openBook(new BookItem(book("p", words(1000, null)), factory), false);
		view.layout.drawPage(screen);
		assertTrue(shown[0].words().startsWith("w0 w1 w2"));
		for (int i = 0; i < shown[0].texts.size(); i++)
		{
			Object[] run = (Object[]) shown[0].texts.elementAt(i);
			// Field 3 of a drawn run is its colour, and every run of the shown page must be drawn
			// in 0x000000.
			assertEquals(run[0].toString(), 0x000000, at(run, 3));
		}
	}
}

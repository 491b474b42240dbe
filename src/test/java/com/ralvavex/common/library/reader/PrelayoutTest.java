package com.ralvavex.common.library.reader;

import static org.junit.Assert.*;

import com.ralvavex.common.util.Utilities;
import org.junit.Test;

import java.util.Vector;

public class PrelayoutTest extends ReaderFixture
{
	@Test
	public void theNextPageIsLaidOutInTheBackgroundAndTurnedTo() throws Exception
	{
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
		view.layout.enablePrelayouting(new Utilities()
		{
			public void invokeLater(Runnable r)
			{
				tasks.addElement(r);
			}
		});
		view.openBook(new BookItem(id, factory), false);
		assertEquals(1, tasks.size());
		((Runnable) tasks.elementAt(0)).run();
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
}

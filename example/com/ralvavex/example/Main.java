package com.ralvavex.example;

import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.library.reader.BookViewManager;

import java.io.File;
import javax.imageio.ImageIO;

/**
 * list FOLDER: the books in FOLDER with their type and title.
 * read FOLDER BOOK [PAGES] [WIDTHxHEIGHT]: opens BOOK (a file name in FOLDER) and writes its
 * first pages (3, 600x800 unless given) as BOOK-N.png in the current folder.
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		if (args.length >= 2 && args[0].equals("list"))
		{
			BookItem[] books = new BookManager(new FolderPDBFactory(new File(args[1]))).list();
			for (int i = 0; books != null && i < books.length; i++)
			{
				System.out.println(books[i].getIdentifier() + "\t" + type(books[i]) + "\t" + books[i].getTitle());
			}
		}
		else if (args.length >= 3 && args[0].equals("read"))
		{
			read(new File(args[1]), args[2], args.length > 3 ? Integer.parseInt(args[3]) : 3, args.length > 4 ? args[4] : "600x800");
		}
		else
		{
			System.out.println("usage: list FOLDER | read FOLDER BOOK [PAGES] [WIDTHxHEIGHT]");
		}
	}

	private static String type(BookItem book)
	{
		return book.isDictionary() ? "dictionary" : book.isEbook() ? "book" : book.isEnews() ? "news"
			: book.isEdoc() ? "document" : "type " + book.getType();
	}

	private static void read(File folder, String book, int pages, String size) throws Exception
	{
		if (!new File(folder, book).isFile())
		{
			System.out.println("no such book: " + new File(folder, book));
			return;
		}
		int w = Integer.parseInt(size.substring(0, size.indexOf('x')));
		int h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
		FolderPDBFactory factory = new FolderPDBFactory(folder);
		BookViewManager view = new BookViewManager(factory, new AwtFontFactory(), new AwtImageFactory(), null);
		view.layout.setSize(w, h);
		view.openBook(new BookItem(book, factory), false);
		String name = book.substring(0, book.lastIndexOf('.') > 0 ? book.lastIndexOf('.') : book.length());
		for (int page = 1; page <= pages; page++)
		{
			AwtBufferedImage image = new AwtBufferedImage(w, h);
			view.layout.drawPage(image.getGraphics());
			image.disposeGraphics();
			File png = new File(name + "-" + page + ".png");
			ImageIO.write(image.image, "png", png);
			System.out.println("page " + view.position.getCurrentPageNumber() + " position "
				+ view.position.getCurrentPosition() + " " + png);
			if (!view.navigator.isNextPagePossible())
			{
				break;
			}
			view.navigator.nextPage();
		}
		view.closeBook();
	}
}

/*
 * Command-line front end that connects the AWT drawing, folder storage and HTTP adapters to the
 * library. It picks a command from the first argument and builds a FolderPDBFactory on the named
 * folder. Where the network is needed it also builds an HttpWebLoader through loader(). list and
 * feed print through the library managers, read renders pages to PNG files, and store searches and
 * downloads through StoreClient and BookDownloader; any other argument shape prints the usage
 * line.
 */
package com.ralvavex.example;

import com.ralvavex.common.library.LibraryItem;
import com.ralvavex.common.library.LibraryTool;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.library.reader.BookViewManager;
import com.ralvavex.common.library.rss.FeedItem;
import com.ralvavex.common.library.rss.FeedManager;
import com.ralvavex.common.library.webservice.BookDownloader;
import com.ralvavex.common.library.webservice.StoreClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import javax.imageio.ImageIO;

/**
 * list FOLDER: the books in FOLDER with their type and title, then the subscriptions.
 * read FOLDER BOOK [PAGES] [WIDTHxHEIGHT]: opens BOOK (a file name in FOLDER) and writes its
 * first pages (3, 600x800 unless given) as BOOK-N.png in the current folder.
 * feed FOLDER URL: subscribes to the feed at URL and prints its book's file name and title.
 * store FOLDER TEXT: searches the web store for TEXT and downloads the first hit into FOLDER.
 * The web loader's host map is read from the properties file named by -Dhosts (default
 * example/hosts.properties).
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		// Set before any AWT class is used, so image and font work runs without a display.
		System.setProperty("java.awt.headless", "true");
		if (args.length >= 2 && args[0].equals("list"))
		{
			FolderPDBFactory factory = new FolderPDBFactory(new File(args[1]));
			// Books and feeds are listed from the same folder; each item prints as identifier,
			// kind and title, separated by tabs.
			LibraryItem[] items = new LibraryTool(new BookManager(factory), new FeedManager(factory, loader())).list();
			for (int i = 0; i < items.length; i++)
			{
				System.out.println(items[i].getIdentifier() + "\t" + (items[i].getItemType() == LibraryItem.BOOK
					? type((BookItem) items[i]) : "feed") + "\t" + items[i].getTitle());
			}
		}
		else if (args.length >= 3 && args[0].equals("read"))
		{
			// Missing optional arguments default to 3 pages and 600x800; a non-numeric page count
			// throws NumberFormatException out of main.
			read(new File(args[1]), args[2], args.length > 3 ? Integer.parseInt(args[3]) : 3, args.length > 4 ? args[4] : "600x800");
		}
		else if (args.length >= 3 && args[0].equals("feed"))
		{
			FolderPDBFactory factory = new FolderPDBFactory(new File(args[1]));
			FeedItem feed = new FeedManager(factory, loader()).subscribe(args[2], null);
			// When subscribing fails, the book name stays null and only the failure line is
			// printed.
			String book = feed == null ? null : factory.createFeedBookIdentifier(feed.getIdentifier());
			System.out.println(feed == null ? "no feed at " + args[2] : book + "\t" + new BookItem(book, factory).getTitle());
		}
		else if (args.length >= 3 && args[0].equals("store"))
		{
			store(new FolderPDBFactory(new File(args[1])), args[2]);
		}
		else
		{
			System.out.println("usage: list FOLDER | read FOLDER BOOK [PAGES] [WIDTHxHEIGHT] | feed FOLDER URL | store FOLDER TEXT");
		}
	}

	private static HttpWebLoader loader() throws Exception
	{
		Properties hosts = new Properties();
		// If the file is missing, the host map stays empty, so every URL is fetched as given.
		File file = new File(System.getProperty("hosts", "example/hosts.properties"));
		if (file.isFile())
		{
			try (FileInputStream in = new FileInputStream(file))
			{
				hosts.load(in);
			}
		}
		return new HttpWebLoader(hosts);
	}

	private static void store(FolderPDBFactory factory, String text) throws Exception
	{
		HttpWebLoader loader = loader();
		StoreClient store = new StoreClient(loader);
		StoreClient.BookSummary[] hits = store.searchBooks("", "", text);
		if (hits.length == 0)
		{
			System.out.println("no book found for " + text);
			return;
		}
		// Only the first hit is fetched. When it is not downloadable, the last column prints the
		// store's description instead of a file name.
		StoreClient.DownloadInfo info = store.getDownloadInfo(hits[0].identifier);
		String book = info.downloadable ? new BookDownloader(factory, loader).download(info.downloadLink, null) : null;
		System.out.println(hits[0].identifier + "\t" + hits[0].title + "\t" + hits[0].author + "\t"
			+ (book != null ? book + "\t" + new BookItem(book, factory).getTitle() : info.downloadable ? "download failed" : info.description));
	}

	private static String type(BookItem book)
	{
		// The checks run in this order, so a book that passes several tests is named by the first
		// one it passes; a book that passes none prints its numeric type.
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
		// "600x800" splits at the x into w=600 and h=800; a size without an x makes substring
		// throw.
		int w = Integer.parseInt(size.substring(0, size.indexOf('x')));
		int h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
		FolderPDBFactory factory = new FolderPDBFactory(folder);
		BookViewManager view = new BookViewManager(factory, new AwtFontFactory(), new AwtImageFactory(), null);
		view.layout.setSize(w, h);
		view.openBook(new BookItem(book, factory), false);
		// "alice.prc" gives "alice"; a name with no dot after its first character is used whole.
		String name = book.substring(0, book.lastIndexOf('.') > 0 ? book.lastIndexOf('.') : book.length());
		for (int page = 1; page <= pages; page++)
		{
			// Each page gets a fresh buffer that is drawn, released and then written as a PNG
			// before the view moves on.
			AwtBufferedImage image = new AwtBufferedImage(w, h);
			view.layout.drawPage(image.getGraphics());
			image.disposeGraphics();
			File png = new File(name + "-" + page + ".png");
			ImageIO.write(image.image, "png", png);
			System.out.println("page " + view.position.getCurrentPageNumber() + " position "
				+ view.position.getCurrentPosition() + " " + png);
			// Stops early when the book has fewer pages than requested, so fewer files may be
			// written.
			if (!view.navigator.isNextPagePossible())
			{
				break;
			}
			view.navigator.nextPage();
		}
		view.closeBook();
	}
}

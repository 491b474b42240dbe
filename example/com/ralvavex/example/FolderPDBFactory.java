package com.ralvavex.example;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.WritePDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * The device's record files, kept in one folder: an identifier is a file name in the folder.
 * Books end in .pdb or .prc, a book's annotation file is beside it with the extension .par,
 * feeds end in .feed.
 */
public class FolderPDBFactory implements PDBFactory
{
	private final File folder;

	public FolderPDBFactory(File folder)
	{
		this.folder = folder;
	}

	public Vector listEBooks()
	{
		return list(".pdb", ".prc");
	}

	public Vector listFeeds()
	{
		return list(".feed", ".feed");
	}

	private Vector list(String ending1, String ending2)
	{
		Vector ids = new Vector();
		String[] names = folder.list();
		if (names != null)
		{
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].toLowerCase();
				if (name.endsWith(ending1) || name.endsWith(ending2))
				{
					ids.addElement(names[i]);
				}
			}
		}
		return ids;
	}

	/** "alice.prc" gives "alice.par". */
	public String getBookSettings(String identifier)
	{
		int dot = identifier.lastIndexOf('.');
		return (dot > 0 ? identifier.substring(0, dot) : identifier) + ".par";
	}

	public ReadPDB getReadPDB(String identifier)
	{
		File file = new File(folder, identifier);
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			return new FileReadPDB(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The file is replaced when the writer is closed. */
	public WritePDB getWritePDB(final String identifier, byte[] header)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header, 0, header.length);
		return new WritePDB()
		{
			public boolean addRecord(byte[] data)
			{
				out.write(data, 0, data.length);
				return true;
			}

			public void close()
			{
				try (FileOutputStream file = new FileOutputStream(new File(folder, identifier)))
				{
					out.writeTo(file);
				}
				catch (IOException e)
				{
					System.out.println("cannot write " + identifier + ": " + e);
				}
			}
		};
	}

	public boolean deletePDB(String identifier)
	{
		return new File(folder, identifier).delete();
	}

	/** "http://news.example/rss?x=1" gives "news.example_rss_x_1.feed". */
	public String createFeedIdentifier(String feedUrl)
	{
		int scheme = feedUrl.indexOf("://");
		return safeName(scheme < 0 ? feedUrl : feedUrl.substring(scheme + 3)) + ".feed";
	}

	public String createBookIdentifier(String bookFilename)
	{
		return safeName(bookFilename) + ".prc";
	}

	/** The feed's book sits beside it: "news.feed" gives "news.prc". */
	public String createFeedBookIdentifier(String feedEntryId)
	{
		return feedEntryId.substring(0, feedEntryId.length() - ".feed".length()) + ".prc";
	}

	private static String safeName(String name)
	{
		String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return safe.substring(0, Math.min(safe.length(), 60));
	}

	public int getAvailableBytes()
	{
		return (int) Math.min(folder.getUsableSpace(), Integer.MAX_VALUE);
	}

	/** A whole PDB file read into memory; record i runs from its offset to the next one. */
	public static class FileReadPDB implements ReadPDB
	{
		private final byte[] file;

		public FileReadPDB(byte[] file)
		{
			this.file = file;
		}

		private int offset(int i)
		{
			return i >= getRecordCount() ? file.length : readInt(78 + 8 * i);
		}

		private int readInt(int at)
		{
			return ((file[at] & 0xFF) << 24) | ((file[at + 1] & 0xFF) << 16) | ((file[at + 2] & 0xFF) << 8) | (file[at + 3] & 0xFF);
		}

		/** Every byte before the first record: 80 bytes when there is none. */
		public byte[] getHeader()
		{
			return Arrays.copyOf(file, getRecordCount() == 0 ? 80 : offset(0));
		}

		public byte[] getRecord(int i)
		{
			return Arrays.copyOfRange(file, offset(i), offset(i + 1));
		}

		public int fileSize()
		{
			return file.length;
		}

		public int getRecordCount()
		{
			return ((file[76] & 0xFF) << 8) | (file[77] & 0xFF);
		}

		public int getLastModificationDate()
		{
			return readInt(40);
		}

		public void close()
		{
		}
	}
}

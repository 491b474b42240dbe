/*
 * Keeps each PDB file as a whole byte array in files, under its identifier. Writers collect the
 * header and records in a buffer and put the bytes into the table only on close. Readers wrap the
 * stored bytes. The list methods pick files by the four-byte type in their header.
 */
package com.ralvavex.common;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.WritePDB;
import com.ralvavex.example.FolderPDBFactory;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The device's record files, kept in memory: identifier to the bytes of a whole PDB file, read
 * through the example's ReadPDB.
 */
public class MemoryPDBFactory implements PDBFactory
{
	public final Hashtable files = new Hashtable();

	public Vector listEBooks()
	{
		return list("BOOK", "TEXt");
	}

	public Vector listFeeds()
	{
		return list("FEED", "FEED");
	}

	private Vector list(String type1, String type2)
	{
		Vector ids = new Vector();
		for (Enumeration e = files.keys(); e.hasMoreElements(); )
		{
			String id = (String) e.nextElement();
			// Bytes 60 to 63 of a PDB header hold the type; every stored file must be at least 64
			// bytes long, or this throws.
			String type = new String((byte[]) files.get(id), 60, 4);
			if (type.equals(type1) || type.equals(type2))
			{
				ids.addElement(id);
			}
		}
		return ids;
	}

	public String getBookSettings(String identifier)
	{
		return identifier + ".par";
	}

	public ReadPDB getReadPDB(String identifier)
	{
		byte[] file = (byte[]) files.get(identifier);
		// Returns null for an identifier that was never written or has been deleted.
		return file == null ? null : new FolderPDBFactory.FileReadPDB(file);
	}

	public WritePDB getWritePDB(final String identifier, byte[] header)
	{
		// The header is written first and each record is appended directly after it. A file
		// appears in files, replacing any old one, only when close is called.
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
				files.put(identifier, out.toByteArray());
			}
		};
	}

	public boolean deletePDB(String identifier)
	{
		return files.remove(identifier) != null;
	}

	public String createFeedIdentifier(String feedUrl)
	{
		return "feed-" + Math.abs(feedUrl.hashCode());
	}

	public String createBookIdentifier(String bookFilename)
	{
		return bookFilename + ".prc";
	}

	public String createFeedBookIdentifier(String feedEntryId)
	{
		return feedEntryId + ".prc";
	}

	public int getAvailableBytes()
	{
		return Integer.MAX_VALUE;
	}

	public static int readInt(byte[] data, int at)
	{
		// Reads four bytes as a big-endian int, the byte order of the PDB and record-0 fields the
		// tests check.
		return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
	}
}

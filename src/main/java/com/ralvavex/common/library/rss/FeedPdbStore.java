package com.ralvavex.common.library.rss;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PDBFile;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.decode.EndianReader;

import java.io.EOFException;
import java.util.Date;

public class FeedPdbStore
{
	/**
	 * The FeedItem uses this class to store and retrive the data from a PDB.
	 */

	/** The feed item whose data is stored */
	FeedItem feedItem = null;
	/** The used PDB factory */
	PDBFactory pdbFactory = null;
	
	/** how large is the file ? */
	private int fileSize = 0;
	/** Times are stored in seconds, dates use milliseconds. */
	private int timeUnit = 1000;


	/**
	 * Constructor.
	 *
	 */
	protected FeedPdbStore(FeedItem feedItem,PDBFactory pdbFactory)
	{
		this.feedItem = feedItem;
		this.pdbFactory = pdbFactory;
	}

	/** @return the filesize */
	protected int getFileSize()
	{
		return fileSize;
	}

	/**
	 * Read the Feed PDB file. (invalidates the actual Feed Data)
	 * @param loadItems if true also read the content of each Feed Item
	 * @return false if the file could not be read
	 */
	protected boolean readFeed(boolean loadItems)
	{
		log("readPDB","Reading feed data");
		boolean result = true;
		ReadPDB recd = null;
		RssFeed rssfeed = new RssFeed();
		feedItem.setFeedData(rssfeed); // Let's prepare the data container
		try
		{
			recd = pdbFactory.getReadPDB(feedItem.getIdentifier());
			fileSize = recd.fileSize();

			// Let's read the FIRST record
			byte[] data = recd.getRecord(0);
			
			EndianReader reader = new EndianReader(data,true);		
			byte version = reader.readByte();
			if(version !=1)
			{
				log("readPDB","file format version " + version + " is not supported");
				rssfeed.title="ERROR 1";
				rssfeed.description = "Version "+ version +" is not supported";
				result = false;
			}
			else
			{
				// Ok we got loaded data, let's parse it .				
				rssfeed.date = new Date((long)reader.readInt() * timeUnit);
				int itemCount = reader.readInt();
				boolean hasImage = (reader.readByte()==1);
				log("<init>","This feed contains " + itemCount + " items");

				// Let's get the Feed Header
				rssfeed.title = readString(reader);
				rssfeed.url = readString(reader);
				rssfeed.description = readString(reader);
				rssfeed.copyright = readString(reader);
				rssfeed.language = readString(reader);
				rssfeed.link = readString(reader);
				rssfeed.pubDate = readString(reader);
				rssfeed.ttl = readString(reader);
				feedItem.privLocalBookIdentifier = readString(reader);
				if(feedItem.privLocalBookIdentifier.length()==0){feedItem.privLocalBookIdentifier = null;}
				if(hasImage) {rssfeed.image = recd.getRecord(1);}

				// Let's get item one by one				
				for(int i=0;i<itemCount;i++)
				{					
					rssfeed.addItem(readItem(recd,i,loadItems));
				}
				feedItem.invalidate();
				log("readPDB","Feed " + feedItem.getIdentifier() + " sucessfully loaded. (" + rssfeed.getItemCount() + " items found in this feed)");
			}
		}
		catch(Exception e)
		{
			log("readPDB","Problem occured during PDB reading (" + e.getMessage() + ")");			
			e.printStackTrace();
			rssfeed.title="ERROR 2";
			rssfeed.description = "Corrupted database";
			result = false;
		}
		finally{if(recd!=null){recd.close();}}
		return result;
	}

	/**
	 * Read a RSSItem from this PDB.
	 * @param recd The source PDB for reading data.
	 * @param i the numeric pointer of the Item.
	 * @param loadContent if false do not load the content.
	 *
	 */
	protected RssItem readItem(ReadPDB recd,int i,boolean loadContent)
	{
		RssItem item=new RssItem();
		try
		{
			byte[] data = recd.getRecord(2+(i*2));
			EndianReader reader = new EndianReader(data,true);

			boolean hasImage = (reader.readByte()==1);
			item.selected	= (reader.readByte()==1);
			item.unread = (reader.readByte()==1);

			item.title		= readString(reader);
			item.link	= readString(reader);
			item.date	= readString(reader);

			// The summary and the article can be big...
			if(loadContent)
			{
				item.summary		= readString(reader);
				item.article= readString(reader);
				if(hasImage) {item.image = recd.getRecord(3+(i*2));}
			}
		}
		catch(Exception e)
		{
			// Broken data: return the item as far as it was read
		}
		return item;
	}
	

	protected void writeHeader(PDBFile pdbFile,boolean creation)
	{
		/*
		 *   STRUCTURE OF AN RSS Datbase
		 *   
		 *   Record 0 is the header:
		 *   +----------------+----------+-----------+--------------+----------+------
		 *   | version(1byte) | int time | int count | image(1byte) |  string  | ...
		 *   +----------------+----------+-----------+--------------+----------+------
		 *   
		 *   Record 1 is the feed image (a record with a single zero byte when there is none).
		 *   Item i is stored in record 2+2*i and its image in record 3+2*i
		 *   (a record with a single zero byte when there is none).
		 */
		log("writeHeaderPDB","Writing header");

		byte[] headerData = null;

		// A missing private book identifier is stored as an empty string
		String privBookId = feedItem.privLocalBookIdentifier;
		if(privBookId == null){privBookId = "";}
		
		headerData = new byte[	1+4+4+1+						// Fields 
				4+feedItem.getFeedData().title.getBytes().length +					// Strings
				4+feedItem.getFeedData().url.getBytes().length +										// Strings
				4+feedItem.getFeedData().description.getBytes().length +										// Strings
				4+feedItem.getFeedData().copyright.getBytes().length +										// Strings
				4+feedItem.getFeedData().language.getBytes().length +										// Strings
				4+feedItem.getFeedData().link.getBytes().length +										// Strings
				4+feedItem.getFeedData().pubDate.getBytes().length +										// Strings
				4+feedItem.getFeedData().ttl.getBytes().length +										// Strings
				4+privBookId.getBytes().length										// Strings
		];
		int position = 0;
		headerData[position] = (byte)1; position++;
		feedItem.getFeedData().date = new Date(); // update the lastLoad time :)
		position = writeInt(headerData, position,(int)(feedItem.getFeedData().date.getTime()/timeUnit));
		position = writeInt(headerData, position,feedItem.getFeedData().getItemCount());

		if(this.feedItem.getFeedData().image!=null)
		{
			headerData[position] = (byte)1;
		}
		else
		{
			headerData[position] = (byte)0;
		}
		position++;
		
		/* BE CAREFUL :
		 * The order is IMPORTANT
		 * it must be the same as the one in readfeed
		 */
		
		// The strings
		position = writeString(headerData, position,this.feedItem.getFeedData().title);
		position = writeString(headerData, position,this.feedItem.getFeedData().url);
		position = writeString(headerData, position,this.feedItem.getFeedData().description);
		position = writeString(headerData, position,this.feedItem.getFeedData().copyright);
		position = writeString(headerData, position,this.feedItem.getFeedData().language);
		position = writeString(headerData, position,this.feedItem.getFeedData().link);
		position = writeString(headerData, position,this.feedItem.getFeedData().pubDate);
		position = writeString(headerData, position,this.feedItem.getFeedData().ttl);
		position = writeString(headerData, position,privBookId);

		if(creation)
		{
			pdbFile.addRecord(headerData);
		}
		else
		{
			pdbFile.setRecord(headerData, 0);
		}
		
		// Let's insert the IMAGE Header in the record no 1
		if(this.feedItem.getFeedData().image!=null)
		{
			if(creation)
			{
				pdbFile.addRecord(this.feedItem.getFeedData().image);
			}
			else
			{
				pdbFile.setRecord(this.feedItem.getFeedData().image,1);
			}
		}
		else
		{
			// Warning ensure that there is an image for the record 1
			// in any case (even by sending an empty one)
			if(creation)
			{
				pdbFile.addRecord(new byte[]{0});
			}
			else
			{
				pdbFile.setRecord(new byte[]{0}, 1);
			}
		} 
	}

	/**
	 * Create the PDB File associate to the Feed Item
	 */
	protected void createPDB()
	{
		pdbFactory.deletePDB(feedItem.getIdentifier());
		log("createPDB",feedItem.getIdentifier());

		PDBFile pdbFile = new PDBFile(pdbFactory,
				feedItem.getIdentifier(),
				feedItem.getFeedData().title.substring(0,Math.min(27,feedItem.getFeedData().title.length())),
				"FEED",
				null);

		writeHeader(pdbFile,true);
		// Browse the items
		for(int i=0;i<this.feedItem.getFeedData().getItemCount();i++)
		{
			writeItem(pdbFile,i,true);
		}


		pdbFile.save();	
		// The PDB has been created, let's save it's final size
		ReadPDB recd = pdbFactory.getReadPDB(feedItem.getIdentifier());
		fileSize = recd.fileSize();
		recd.close();

		log("createPDB","Created feed ("+feedItem.getIdentifier()+")");


	}

	/**
	 * Update a record in the PDB File associate to the Feed Item.
	 * We have to specify the index of the item (0 to count-1)
	 */
	protected void updatePDB(int feedItemIndex)
	{
		log("updatePDB",feedItem.getIdentifier());

		PDBFile pdbFile = new PDBFile(pdbFactory,
				feedItem.getIdentifier(),
				feedItem.getFeedData().title.substring(0,Math.min(27,feedItem.getFeedData().title.length())),
				"FEED",
				null);

		writeItem(pdbFile,feedItemIndex,false);
		pdbFile.save();	
		log("updateItemInPDB","Updated item " + feedItemIndex + " in feed ("+feedItem.getIdentifier()+")");

	}
	
	/**
	 * Write an integer in Big Endian order.
	 * @param data the byte buffer.
	 * @param offset the offset of the data
	 * @param value the int value
	 * @return the new offset
	 */
	private int writeInt(byte[] data,int offset,int value)
	{
		putInt(data, offset, value);
		return offset+4;
	}

	/**
	 * Read a String preceded by its 4 bytes length.
	 * @param reader The EndianReader to read the data.
	 * @return the parsed string.
	 */
	private String readString(EndianReader reader) throws EOFException
	{
		int byteCount = reader.readInt();
		return reader.readString(byteCount);
	}


	/**
	 * Write a RSS Item in a PDB.
	 * @param index the index of the items number
	 * @param creation if true append the records, else replace the item and image records.
	 */	
	private void writeItem(PDBFile pdbFile,int index,boolean creation)
	{
		RssItem item = this.feedItem.getFeedData().getItem(index);

		int headerSize = 1+1+1+ 
		4+item.title.getBytes().length+
		4+item.link.getBytes().length+
		4+item.date.getBytes().length+
		4+item.summary.getBytes().length+
		4+item.article.getBytes().length;		
		if(headerSize>65526)
		{
			log("writeFeedItemPDB","WARNING : Header is too big. " + headerSize + "bytes");
		}
		byte[] headerData = new byte[headerSize];
		byte[] imageData = item.image;
		
		if(imageData!=null)
		{
			headerData[0] = (byte)1;
		}
		if(item.selected)
		{
			headerData[1] = (byte)1;
		}

		if(item.unread)
		{
			headerData[2] = (byte)1;
		}
			
		int position = 3;

		// The strings
		position = writeString(headerData, position,item.title);
		position = writeString(headerData, position,item.link);
		position = writeString(headerData, position,item.date);
		position = writeString(headerData, position,item.summary);
		position = writeString(headerData, position,item.article);

		int recordIndex = 2+(index*2);
		if(creation)
		{
			pdbFile.addRecord(headerData);
		}
		else
		{
			pdbFile.setRecord(headerData, recordIndex);
		}
		// Now we add the image
		if(imageData!=null)
		{
			if(creation)
			{
				pdbFile.addRecord(imageData);
			}
			else
			{
				pdbFile.setRecord(imageData, recordIndex + 1);
			}
		}
		else
		{
			// Warning ensure that there is an image for every record 
			// in any case (even by sending an empty one)
			if(creation)
			{
				pdbFile.addRecord(new byte[]{0});
			}
			else
			{
				pdbFile.setRecord(new byte[]{0}, recordIndex + 1);
			}
		} 
	}

	/**
	 * Write a 4Bytes String .
	 * @param data the byte buffer.
	 * @param offset the offset of the data
	 * @param value the String
	 * @return the new offset
	 */
	private int writeString(byte[] data,int offset,String value)
	{
		// 1. let's convert my UTF16 string into a byte[]
		byte[] byteArray = value.getBytes();
		// 2. write the length (in BE)
		putInt(data, offset, byteArray.length);
		// 3. Now write the content = byte[] in the original order !
		System.arraycopy(byteArray, 0, data, offset+4, byteArray.length);
		return offset+4+byteArray.length;
	}

	/** 
	 * @param value the int
	 * @param outBuffer where to write the value
	 * @param offset offset in the output
	 * This function write the value in Big Endian order .
	 */
	private  void  putInt(byte[] outBuffer,int offset,int value)
	{
		outBuffer[offset + 3] = (byte)((value >> 0) & 0xFF);
		outBuffer[offset + 2] = (byte)((value >> 8) & 0xFF);
		outBuffer[offset + 1] = (byte)((value >> 16) & 0xFF);
		outBuffer[offset + 0] = (byte)((value >> 24) & 0xFF);
	}

	private void log(String method, String msg)
	{

	}
}

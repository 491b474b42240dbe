package com.ralvavex.common.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Builds a book PDB. Record 0 is the header, then text records of at most 4096 bytes, then one
 * record per image. Call reset before building another book.
 */
public class PRCGenerator
{
    private PDBFactory factory;
	private PDBFile pdbFile = null;
	private StringBuffer html  = null;
	private String text = null;
	private byte[] textBytes = null;
	private int textLength = 0;
	private Vector images = new Vector();
	private byte[] header = null;
	private int textRecordCount = 0;
	private Vector anchors = new Vector();
	private int textRecordCountOffset = 0;
    /**
     * Static, so verbose mode is shared by every generator.
     */
    private static boolean verbose = false;
	
	private static final int MAX_RECORD_SIZE = 4096;
	private static final int PRC_VERSION = 2;
	private static final int INT_SIZE = 4;
	private static final int MAGIC_FLAGS = 0x0101;
	private static final int SHORT_SIZE = 2;
	
	protected static boolean isVerboseEnabled()
	{
		return verbose;
	}
	
	protected static void setVerboseMode()
	{
		verbose = true;
	}
	
	public PRCGenerator(PDBFactory f)
	{
        factory = f;
	}

	/**
	 * Reads the resource one byte at a time. Each value 0..255 goes through a char and back
	 * unchanged. Returns null on IOException.
	 */
	private byte [] loadResource(String name)
	{
        byte [] data;
		try
		{
			InputStream inStream; 
			inStream = this.getClass().getResourceAsStream(name);
			StringBuffer resourceBuffer = new StringBuffer();

			char buf[] = new char[1];

			int i;
			while((i = inStream.read()) != -1)
			{
				buf[0] = (char)i;
				resourceBuffer.append(new String(buf));
			}

			data = new byte[resourceBuffer.length()];

			for(i=0;i<resourceBuffer.length();++i)
			{
				data[i] = (byte) resourceBuffer.charAt(i);
			}

			inStream.close();
		}
		catch(IOException e)
		{
			data = null;
		}

		return data;
	}
	
	/**
	 * Both writers are big-endian: the high byte goes first.
	 */
	private void writeShort(byte [] dest, int offset, short data)
    {
        dest[offset+1] = (byte) ((data >> 0) & 0xFF);
        dest[offset+0] = (byte) ((data >> 8) & 0xFF);
    }
    
    private void writeInt(byte [] dest, int offset, int data)
    {
        dest[offset+3] = (byte) ((data >> 0) & 0xFF);
        dest[offset+2] = (byte) ((data >> 8) & 0xFF);
        dest[offset+1] = (byte) ((data >> 16) & 0xFF);
        dest[offset+0] = (byte) ((data >> 24) & 0xFF);
    }
	
	protected void reset()
	{
	    pdbFile = null;
    	html = null;
    	text = null;
        textBytes = null;
    	textLength = 0;
    	images.removeAllElements();
    	header = null;
        textRecordCount = 0;
        anchors.removeAllElements();
	}
	
	/**
	 * The returned index is the imageId for appendImage. The number later written into the HTML is
	 * this index plus one.
	 */
	public int addImage(String path)
	{
		Image imageData = new Image();
		imageData.path = path;
		images.addElement(imageData);
		return images.size()-1;
	}

	public int addImage(byte[] data)
	{
		Image imageData = new Image();
		imageData.data = data;
		images.addElement(imageData);
		return images.size()-1;
	}

	/**
	 * Returns the anchorId. The anchor stays unlocated (-1) until appendAnchorLocation is called.
	 */
	public int getNewAnchor()
	{
		anchors.addElement(new Anchor());
		return anchors.size()-1;
	}

	public void appendHtml(String str)
	{
		if (html == null)
		{
			html = new StringBuffer();
		}
		html.append(str);
		try{
        // textLength counts UTF-8 bytes, not chars, so anchor locations are byte offsets into the
        // encoded text.
        textLength += str.getBytes("UTF-8").length;
        }catch(UnsupportedEncodingException e){
            // This should not happen, but log if it occurs
            log("PrcGenerator.writeHeader", "Failed converting to UTF-8");
        }
	}

	/**
	 * appendHtml must be called first, since html starts null. The tag text before the ten zeros
	 * is 15 chars, so html length plus 15 is the first zero.
	 */
	public void appendImage(int imageId)
	{
		((Image)images.elementAt(imageId)).references.addElement(new Integer(html.length()+15));
		appendHtml("<img recindex=\"0000000000\" >");
	}

	/**
	 * Same scheme as appendImage: the 12 chars before the ten zeros put the stored position on the
	 * first zero.
	 */
	public void appendAnchorLink(int anchorId)
	{
		((Anchor)anchors.elementAt(anchorId)).references.addElement(new Integer(html.length()+12));
		appendHtml("<A FILEPOS=\"0000000000\">");
	}

	/**
	 * Places the anchor at the UTF-8 byte count of everything appended so far.
	 */
	public void appendAnchorLocation(int anchorId)
	{
		((Anchor)anchors.elementAt(anchorId)).location = textLength;
	}
	
	/**
	 * Must run before the text records. It fills the placeholders, encodes the text and adds this
	 * header as record 0.
	 */
	private void writeHeader(String identifier, String prcTitle) throws Exception
	{
		//
		//	Set images references
		//
		for(int i=0;i<images.size();++i)
		{
			Image image = (Image)images.elementAt(i);
			if (image.path == null && image.data == null)
			{
				throw new Exception("Image not set (addImage not called)");
			}
			for(int j=0;j<image.references.size();++j)
			{
				int referenceLocation = ((Integer)image.references.elementAt(j)).intValue();
				String num = String.valueOf(i+1);
				for(int k=0;k<num.length();++k)
				{
					// Digits are right-aligned in the ten-char field and the leading zeros stay,
					// so image index 2 becomes 0000000003. Only ASCII zeros are replaced by ASCII
					// digits, so char positions and byte offsets stay valid.
					html.setCharAt(referenceLocation+10-num.length()+k, num.charAt(k));
				}
			}
		}

		//
		//	Set anchor references
		//
		for(int i=0;i<anchors.size();++i)
		{
			Anchor anchor = (Anchor)anchors.elementAt(i);
			if (anchor.location == -1)
			{
				throw new Exception("Anchor location not set (appendAnchorLocation not called)");
			}
			for(int j=0;j<anchor.references.size();++j)
			{
				int referenceLocation = ((Integer)anchor.references.elementAt(j)).intValue();
				// An anchor at byte 1234 becomes 0000001234.
				String num = String.valueOf(anchor.location);
				for(int k=0;k<num.length();++k)
				{
					html.setCharAt(referenceLocation+10-num.length()+k, num.charAt(k));
				}
			}
		}

		text = html.toString();
		html = null;

        try{
        textBytes = text.getBytes("UTF-8");
        }catch(UnsupportedEncodingException e){
            // This should not happen, but log if it occurs
            log("PrcGenerator.writeHeader", "Failed converting to UTF-8");
        }
        int textLengthBytes = textBytes.length;
		text = null;

		// Deleted first so that the PDBFile constructor, which loads whatever exists under this
		// identifier, starts empty.
		factory.deletePDB(identifier);

		// Only the first 27 chars reach the PDB name. The full title still goes into record 0.
		String bookName = prcTitle.substring(0, Math.min(27, prcTitle.length())).replace(':','_');
		pdbFile = new PDBFile(factory, identifier, bookName, "BOOK", null);

		// The fixed part is 224 bytes, followed by the title's UTF-8 bytes. For example, "Hello"
		// gives 229 bytes and "Café" 229 too, with the title at offset 224 (field 24).
		byte[] titleBytes = prcTitle.getBytes("UTF-8");
		int record0Length = 16 + INT_SIZE + SHORT_SIZE*2 + 2*SHORT_SIZE + INT_SIZE*5
			+ 13*INT_SIZE + 13*INT_SIZE + 16 + 14*INT_SIZE + titleBytes.length;

		header = new byte[record0Length];

        // Rounds up: 10000 bytes need 3 records, and 0 bytes need none.
        int textRecordCountToWrite = textBytes.length/MAX_RECORD_SIZE;
        if(textBytes.length - textRecordCountToWrite*MAX_RECORD_SIZE > 0) ++textRecordCountToWrite;
        short firstRecordSize = (short) Math.min(textBytes.length, MAX_RECORD_SIZE);

        int idx = 0;
        
		// field 0 - 16 bits
        writeShort(header, idx, (short)1);
        idx+=SHORT_SIZE;
        
		// field 1 - 16 bits - flags
        writeShort(header, idx, (short)0);
        idx+=SHORT_SIZE;
        
		// field 2 - 32 bits - text length
        writeInt(header, idx, textLengthBytes);
        idx+=INT_SIZE;
        
		// field 3 - 16 bits - text record count
        writeShort(header, idx, (short)textRecordCountToWrite);
        idx+=SHORT_SIZE;

		// field 4 - 16 bits - max record size
        writeShort(header, idx, firstRecordSize);
        idx+=SHORT_SIZE;

		// field 5 - 16 bits - U3 (i.e. SHORT_SIZE bytes of padding)
        writeShort(header, idx, (short)0);
        idx+=SHORT_SIZE;

		// field 6 - 16 bits - encryption type
        writeShort(header, idx, (short)0);
        idx+=SHORT_SIZE;
        
		// field 7 - 32 bits - "MOBI" identifier
        int field7 = 1297039945;
        writeInt(header, idx, field7);
        idx+=INT_SIZE;
        
		// field 8 - 32 bits - prc info length
        writeInt(header, idx, record0Length);
        idx+=INT_SIZE;

		// field 9 - 32 bits
        writeInt(header, idx, 2);
        idx+=INT_SIZE;

		// field 10 - 32 bits - the character encoding of the text in the book 
        // e.g. UTF-8 = 65001 
        writeInt(header, idx, 65001);
        idx+=INT_SIZE;
        
		// field 11 - 32 bits - unknown
        writeInt(header, idx, 1);
        idx+=INT_SIZE;
        
		// field 12 - 32 bits - palm doc header length?
        writeInt(header, idx, 0x04);
        idx+=INT_SIZE;
        
		// field 13 - 32 bits - PRC ID (unused in prc1)
        int field13 = -1;
        writeInt(header, idx, field13);
        idx+=INT_SIZE;
        
		// field 14 - 32 bits - PRC ID (unused in prc1)
        int field14 = -1;
        writeInt(header, idx, field14);
        idx+=INT_SIZE;

		// field 15 - 32 bits - Ralvavex ID string(or CRID in prc1)
        int field15 = -1;
        writeInt(header, idx, field15);
        idx+=INT_SIZE;

		// field 16 - 32 bits - Ralvavex ID string(or CRID in prc1)
        int field16 = -1;
        writeInt(header, idx, field16);
        idx+=INT_SIZE;

		// field 17 - 32 bits - Ralvavex ID string(or CRID in prc1)
        int field17 = -1;
        writeInt(header, idx, field17);
        idx+=INT_SIZE;

		// field 18 - 32 bits - Ralvavex ID string(or CRID in prc1)
        int field18 = -1;
        writeInt(header, idx, field18);
        idx+=INT_SIZE;
		// field 19 - 32 bits - Ralvavex ID string(or CRID in prc1)
        int field19 = -1;
        writeInt(header, idx, field19);
        idx+=INT_SIZE;
		// field 20 - 32 bits - Ralvavex ID string(or CRID in prc1)
        int field20 = -1;
        writeInt(header, idx, field20);
        idx+=INT_SIZE;
		// field 21 - 32 bits
        int field21 = -1;
        writeInt(header, idx, field21);
        idx+=INT_SIZE;
		// field 22 - 32 bits
        int field22 = -1;
        writeInt(header, idx, field22);
        idx+=INT_SIZE;
		// field 23 - 32 bits
        int field23 = -1;
        writeInt(header, idx, field23);
        idx+=INT_SIZE;
		// field 24 - 32 bits - Offset in this record to the title string 
        int field24 = record0Length - titleBytes.length;
        writeInt(header, idx, field24);
        idx+=INT_SIZE;
		// field 25 - 32 bits - Length of the title string
        int field25 = titleBytes.length;
        writeInt(header, idx, field25);
        idx+=INT_SIZE;
        
		// field 26 - 32 bits
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 27 - 32 bits
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 28 - 32 bits
        writeInt(header, idx, 0);
        idx+=INT_SIZE;
        
		// field 29 - 32 bits
        int field29 = 1;
        writeInt(header, idx, field29);
        idx+=INT_SIZE;

		// field 30 - 32 bits - text record count + 1, filled in by writeRecords
        int field30 = 0; 
        // Remembers where field 30 sits, so writeRecords can patch it once the text records are
        // counted.
        textRecordCountOffset = idx;
        writeInt(header, idx, field30);
        idx+=INT_SIZE;

		// field 31 - 32 bits
        int field31 = 0;
        writeInt(header, idx, field31);
        idx+=INT_SIZE;

		// field 32 - 32 bits
        int field32 = 0;
        writeInt(header, idx, field32);
        idx+=INT_SIZE;

		// field 33 - 32 bits
        int field33 = 0;
        writeInt(header, idx, field33);
        idx+=INT_SIZE;

		// field 34 - 32 bits
        int field34 = 0;
        writeInt(header, idx, field34);
        idx+=INT_SIZE;
        
		// field 35 - unknown
        int field35 = 0;
        writeInt(header, idx, field35);
        idx+=INT_SIZE;
		
		// field 36 - 32 chars - empty zero-terminated string
        String field36 = "";
        for(int i=0; i<field36.length(); ++i)
        {
            header[idx+i] = (byte)field36.charAt(i);
        }
        header[idx+field36.length()] = 0;
        idx+=32;

		// field 37 - 32 bits
        writeInt(header, idx, -1);
        idx+=INT_SIZE;

		// field 38 - 32 bits
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 39 - 32 bits
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 40 - 32 bits
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 41 - 32 bits - Unknown
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 42 - 32 bits - unknown 
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 43 - 32 bits - unknown 
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 44 - 32 bits - unknown 
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 45 - 32 bits - unknown 
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 46 - 32 bits - unknown 
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 47 - 32 bits - unknown 
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 48 - 32 bits - unknown
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 49 - 32 bits - unknown
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 50 - 32 bits - unknown
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 51 - 32 bits - unknown
        writeInt(header, idx, 0);
        idx+=INT_SIZE;

		// field 52 - string (title), in UTF-8 like the text (field 10)
        System.arraycopy(titleBytes, 0, header, idx, titleBytes.length);

		// With no comparator, records keep append order. The header therefore stays at index 0,
		// which writeRecords relies on.
		pdbFile.addRecord(header);
	}
	
	/**
	 * Uses textBytes from writeHeader, so it must run after it.
	 */
	private void writeTextRecords()
	{
		int offset = 0;
        int textLength = textBytes.length;
        textRecordCount = 0;
        byte [] record;
        while(offset < textLength)
        {
            int length = Math.min(MAX_RECORD_SIZE, textLength-offset);
            // Ensure that we won't split any multi byte characters between PDB records
            int extraBytesAfter = 0;
            int sequenceLength = -1; 
            boolean found = false;
            while(!found && extraBytesAfter < 6)
            {
                sequenceLength = getSequenceLength(textBytes[offset+length-1-extraBytesAfter]);
                found = (sequenceLength != 0);
                ++extraBytesAfter;
            }
            int recordLength = length + sequenceLength - extraBytesAfter + 1;
            record = new byte [recordLength];
            // Always add a padding byte at the end of the record
            record[recordLength-1]=0;
            System.arraycopy(textBytes, offset, record, 0, recordLength-1);
            pdbFile.addRecord(record);
            offset+=length;
            ++textRecordCount;
        }
    }
    
    /**
     * The length of the UTF-8 sequence that a lead byte starts, 0 for a continuation byte.
     */
    private int getSequenceLength(byte b)
    {
        int c = b & 0xFF;
        if (c < 0x80)
        {
            return 1;
        }
        if (c < 0xC0)
        {
            return 0;
        }
        if (c < 0xE0)
        {
            return 2;
        }
        if (c < 0xF0)
        {
            return 3;
        }
        return 4;
    }
	
	/**
	 * Order matters: header and encoded text first, then text records, then the count patch, the
	 * images and the save.
	 */
	public void writePRC(String identifier, String prcTitle) throws Exception
	{
		writeHeader(identifier, prcTitle);
		writeTextRecords();
		writeRecords();
	}
	
	private void writeRecords() throws Exception
	{
		// This is the index of the first image record: the header plus the text records. For
		// example, 3 text records give 4.
		writeInt(header, textRecordCountOffset, textRecordCount + 1);
		// This is the same array already at index 0. Setting it again marks the file dirty.
		pdbFile.setRecord(header, 0);

		// Images are appended after the text, in addImage order.
		for(int i=0;i<images.size();i++)
		{
			byte [] record;
			Image image = (Image)images.elementAt(i);
			if (image.path != null)
			{
				record = loadResource(image.path);
				pdbFile.addRecord(record);
			}
			else
			{
				pdbFile.addRecord(image.data);
			}
		}

		// A device that gives no writer leaves the book unwritten, which the caller must learn.
		if (!pdbFile.save())
		{
			throw new Exception("The book could not be written");
		}
	}

    protected void log(String method, String message)
    {
    }

	private class Image
	{
		public String path = null;
		public byte[] data = null;
		public Vector references = new Vector();
	}

	private class Anchor
	{
		public int location = -1;
		public Vector references = new Vector();
	}
}

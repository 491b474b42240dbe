/*
 * Keeps a book's annotations, bookmarks and reading-position data in a record file named after the
 * bundle, with record 0 holding a fixed-layout header. Each annotation is one record whose tags
 * point at separate records for its short text, long text and binary data; storeItem writes them
 * and deleteRecord frees them together. The constructor either accepts the existing header,
 * checking it against the caller's lastModified value, or wipes the file and writes a fresh
 * header. Either way headerBytes is set before any getter reads it. A read failure in findItems
 * also wipes the file.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PDBFile;
import com.ralvavex.common.library.reader.decode.Annotation;
import com.ralvavex.common.library.reader.decode.EndianReader;
import com.ralvavex.common.library.reader.decode.HeaderComparator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AnnotationStore extends AnnotationManager {
    public static final int RECORD_SIGNATURE = 0x42504152; // "BPAR"
    static final int STRING_SIGNATURE = 0x44415441; // "DATA"

    /**
     * Byte offsets into the header as laid out by createEmptyHeader: sequence at 12, bookmark
     * count at 16, data record pointer at 20 and the salted timestamp at 36.
     */
    private static final byte OFFSET_SEQUENCE = 0xc;
    private static final byte OFFSET_COUNT = 0x10;
    private static final byte OFFSET_DATA_POINTER = 0x14;
    private static final byte OFFSET_TIMESTAMP = 0x24;

    /**
     * Counts the header bytes after the 8-byte signature-and-size prefix, so a full header is 64
     * bytes.
     */
    private static final int HEADER_SIZE = 56;
    /**
     * Both constants salt the minute timestamp as (minutes + TIME_SALT) ^ MAGIC_CHECK, because
     * Java's + binds tighter than ^.
     */
    private static final int TIME_SALT = 12241610;
    private static final int MAGIC_CHECK = 0xdeadbeef;
    /**
     * Marks an empty pointer slot in the header, and as the end argument to findItems it turns off
     * range filtering.
     */
    private static final int NO_RECORD = -1;

    private final PDBFile store;
    /**
     * Cached copy of header record 0; every getter and setData read or patch this array rather
     * than the file.
     */
    private byte[] headerBytes = null;


    public AnnotationStore(PDBFactory factory, String bookId, String bundleFileName, int lastModified) {
        // Truncates to 27 characters so that, with the "_PAR" suffix, the file name is at most 31
        // characters.
        String baseName = (bundleFileName.length() > 27) ? bundleFileName.substring(0, 27) : bundleFileName;
        String filename = baseName + "_PAR";

        store = new PDBFile(factory, factory.getBookSettings(bookId), filename, "BPAR", new HeaderComparator());

        // An existing file keeps its records only if validateHeader accepts it. An empty or
        // rejected file is cleared and given a fresh header.
        if(store.getRecordCount() > 0) {
            if(!validateHeader(lastModified)) {
                resetStore(lastModified);
            }
        }
        else
            resetStore(lastModified);
    }

    private boolean validateHeader(int lastModified) {
        try {
            // Any exception while reading or parsing lands in the catch below and rejects the
            // header, which makes the constructor reset the store.
            headerBytes = store.readRecord(0);
            EndianReader eb = new EndianReader(headerBytes, true);

            if(eb.readInt() != RECORD_SIGNATURE)
                return false;

            int size = eb.readInt();
            // A short header is padded: the stored bytes are kept and the missing tail is taken
            // from a fresh default header, then written back as record 0.
            if(size < HEADER_SIZE || headerBytes.length < HEADER_SIZE + 8) {
                // pad an old or short header with the default entries
                byte[] header = createEmptyHeader(lastModified);
                // The prefix is the declared size plus the 8-byte prefix, capped at the stored
                // length. For example, size 40 in a 48-byte record copies 48 bytes and fills bytes
                // 48 to 63 from the defaults.
                int prefixLength = (size + 8) > headerBytes.length ? headerBytes.length : size + 8;
                byte[] localHeaderBuf = new byte[HEADER_SIZE + 8];
                System.arraycopy(headerBytes, 0, localHeaderBuf, 0, prefixLength);
                System.arraycopy(header, prefixLength, localHeaderBuf, prefixLength, header.length - prefixLength);
                headerBytes = localHeaderBuf;
                store.writeRecord(localHeaderBuf, 0);
            }
            // A lastModified mismatch means the annotations belong to another edition of the book,
            // so the header is rejected.
            if(getLastModified() != lastModified)
                return false;
            return true;
        }
        catch(Exception e) {}
        return false;
    }

    private int readPointer(Annotation parser) {
        // Prefers tag2 (long text) and falls back to tag1 (short text) when tag2 is negative.
        int pointer = parser.getTag2();
        if(pointer < 0) {
            pointer = parser.getTag1();
        }
        return pointer;
    }

    public AnnotationItem[] findItems(int start, int end) {
        Vector<AnnotationItem> items = new Vector<AnnotationItem>();
        boolean noFilter = end == -1;
        try {
            // Walks from the last record down to record 0, the header. An AnnotationException ends
            // the walk early but keeps the items already found.
            for(int i = store.getRecordCount(); i > 0;) {
                byte[] bytes = store.getRecord(--i);
                Annotation parser = new Annotation(bytes);
				if(AnnotationItem.isValidType(parser.getExtra())) {
	                // Range filter. An item passes when getType() is below end and getSubtype() is
	                // at least start.
	                if(noFilter || (parser.getType() < end && parser.getSubtype() >= start)) {
	                    int id = store.getRecordId(i);
	                    int pointer = readPointer(parser);
	                    // A pointer of 0 or less, meaning the header or no text, gives no item.
	                    if(pointer > 0) {
	                    	items.addElement(new AnnotationItem(id, parser, decodeString(store.readRecord(pointer))));
	                    }
	                }
				}
            }
        } catch(Annotation.AnnotationException ea) {
        } catch(Exception e) {
            // Any other failure discards every record and writes a fresh header with the current
            // lastModified; callers must handle the null result.
            resetStore(getLastModified());
            return null;
        }

        int count = items.size();
        AnnotationItem[] itemsArray = new AnnotationItem[count];
        // The items were gathered from high to low record index, so reading the vector backwards
        // returns them in ascending record order.
        for(int i = 0; i < count; i++) {
            itemsArray[i] = items.elementAt(count - 1 - i);
        }
        return itemsArray;
    }

    public AnnotationItem[] getAll() {
        return findItems(0, NO_RECORD);
    }

    public byte[] getRecordData() {
        // The header holds the data record id, or -1 when setData has never stored any data.
        int id = EndianReader.readIntAt(headerBytes, OFFSET_DATA_POINTER, true);
        return id != -1 ? store.readRecord(id) : null;
	}

    public int getSequence() {
        return EndianReader.readIntAt(headerBytes, OFFSET_SEQUENCE, true);
    }

    public int getCount() {
        return EndianReader.readIntAt(headerBytes, OFFSET_COUNT, true);
    }

	public int getLastModified() {
        return EndianReader.readIntAt(headerBytes, 32, true);
    }

    /**
     * Builds the 64-byte default header as sixteen big-endian ints, with their byte offsets shown
     * on the right.
     */
    private byte[] createEmptyHeader(int lastModified) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buf);
        try {
            data.writeInt(RECORD_SIGNATURE);  // 0
            data.writeInt(HEADER_SIZE);       // 4
            data.writeInt(NO_RECORD);         // 8
            data.writeInt(0);                 // 12
            data.writeInt(1);                 // 16
            data.writeInt(NO_RECORD);         // 20
            data.writeInt(NO_RECORD);         // 24
            data.writeInt(0x7F);              // 28
            data.writeInt(lastModified);      // 32
            data.writeInt((int) (System.currentTimeMillis()/60000) + TIME_SALT ^ MAGIC_CHECK); // 36
            data.writeInt(NO_RECORD);         // 40
            data.writeInt(NO_RECORD);         // 44
            data.writeInt(NO_RECORD);         // 48
            data.writeInt(NO_RECORD);         // 52
            data.writeInt(0);                 // 56
            data.writeInt(0);                 // 60
        } catch (IOException e) {
            // can never happen when writing to a ByteArrayOutputStream
        }
        return buf.toByteArray();
    }

    private void resetStore(int lastModified) {
		store.clear();
        headerBytes = createEmptyHeader(lastModified);
        store.addRecord(headerBytes);
    }

    public boolean addBookmark(int start, int chapterId, String text, byte[] data) {
        return storeItem(start, start, start, chapterId, null, text, data, 0, AnnotationItem.BT_BOOKMARK);
    }

    public boolean addHighlight(int start, int end, int chapterId, String text, String displayedText, byte[] data) {
        return storeItem(start, end, start, chapterId, text, displayedText, data, 0x20, AnnotationItem.BT_NOTE);
    }

    public boolean addAnnotation(int start, int end, int position, int chapterId, String text, byte[] data, int color) {
        // Packs the color's three low bytes in reverse order into the top three bytes and sets the
        // low four bits; for example, 0x00AABBCC gives 0xCCBBAA0F.
        int flags = 0xf | ((color & 0xff)<<24) | ((color & 0xff00)<<8) | ((color & 0xff0000)>>>8);

        // The later merge steps may widen start and end, but this lookup uses the range as passed
        // in.
        AnnotationItem[] existingItems = findItems(start, end);
        // A store that failed to read was reset and gives null: nothing to merge.
        for(int i=0; existingItems != null && i<existingItems.length; i++) {
            if(existingItems[i].getType() == AnnotationItem.BT_HIGHLIGHT) {
                // One range contains the other; such a highlight is only deleted.
                if((existingItems[i].getStart() <= start && existingItems[i].getEnd() >= end)
                || (existingItems[i].getStart() >= start && existingItems[i].getEnd() <= end)) {
                    // covered by or covering the new range: dropped
                }
                else if(existingItems[i].getColor() == color) {
                    // same color: merged into the new annotation
                    if(existingItems[i].getStart() <= start) {
                        // Example: an existing highlight from 10 to 30 and a new one from 20 to 40
                        // give start 10, with the old title placed before the new text.
                        start = existingItems[i].getStart();
                        text = existingItems[i].getTitle() + text;
                    }
                    else {
                        end = existingItems[i].getEnd();
                        text = text + existingItems[i].getTitle();
                    }
                }
                else {
                    // other color: the part outside the new range is kept
                    int part1Start;
                    int part1End;
                    // Example: an existing highlight from 10 to 30 of another color, with a new
                    // one from 20 to 40, is stored again as 10 to 20.
                    if(existingItems[i].getStart() <= start) {
                        part1Start = existingItems[i].getStart();
                        part1End = start;
                    }
                    else {
                        part1Start = end;
                        part1End = existingItems[i].getEnd();
                    }
                    // The old highlight's data is read here, before delete removes that data
                    // record.
                    storeItem(part1Start,
                              part1End,
                              existingItems[i].getPosition(), 
                              existingItems[i].getPageNumber(), 
                              existingItems[i].getTitle(), 
                              null,
                              getRecord(existingItems[i]),
                              existingItems[i].getRawColor(),
                              AnnotationItem.BT_HIGHLIGHT);
                }
                delete(existingItems[i]);
            }
        }
        // Stores the merged or new highlight, with text as its short text and no long text.
        return storeItem(start, end, position, chapterId, text, null, data, flags, AnnotationItem.BT_HIGHLIGHT);
    }

    private boolean storeItem(int start, int end, int position, int chapterId, String shortText, String text, byte[] data, int flags, int type) {
        int textPointer = -1;
        int shortPointer = -1;
        int dataPointer = -1;

        byte[] shortRecord = null;
        if(shortText != null) {
            shortRecord = encodeString(shortText);
        }
        byte[] record = null;
        if(text != null) {
            record = encodeString(text);
        }

        // Rejects input when encoding failed, when both texts are null, or when data is missing.
        // This check runs before any record is allocated.
        if((text != null && record == null) || (shortText != null && shortRecord == null) || (text == null && shortText == null) || data == null) {
            return false;
        }

        // allocate locations in pdb file container if we don't get a problem via encoding
        dataPointer = store.addRecord(data);
        Annotation parser = new Annotation(start, end, position, chapterId, flags, type);
        parser.setTag3(dataPointer);

        if(shortText != null) {
            shortPointer = store.addRecord(shortRecord);
            parser.setTag1(shortPointer);
        }

        if(text != null) {
            textPointer = store.addRecord(record);
            parser.setTag2(textPointer);
        }

        byte[] result = parser.toBytes();
        // If serialising fails, the records allocated above are removed so that none are left
        // without an owner.
        if(result == null) {
            store.removeRecord(dataPointer);
            if(textPointer > 0) {
                store.removeRecord(textPointer);
            }
            if(shortPointer > 0) {
                store.removeRecord(shortPointer);
            }
            return false;
        }

        final int itemId = store.addRecord(result);
        // A failed save also rolls back every record added by this call, including the item
        // record.
        boolean success = store.save();
        if(!success) {
            store.removeRecord(dataPointer);
            if(textPointer > 0) {
                store.removeRecord(textPointer);
            }
            if(shortPointer > 0) {
                store.removeRecord(shortPointer);
            }
            store.removeRecord(itemId);
            return false;
        }

        return true;
    }

    public boolean modifyTitle(AnnotationItem item, String title) {
		try {
            // Only AnnotationException is caught; other exceptions from the read or write reach
            // the caller.
            Annotation parser = new Annotation(store.readRecord(item.getRecordId()));
            int tag = readPointer(parser);
            if(tag <= 0) {
                return false;
            }
            // Overwrites whichever text record readPointer chose, in place, so the item's record
            // id stays the same.
            store.writeRecord(encodeString(title), tag);
            item.setTitle(title);
            return true;
        } catch(Annotation.AnnotationException e) {
        }
        return false;
    }

    public boolean delete(AnnotationItem item) {
        return deleteRecord(item.getRecordId());
    }

    boolean deleteRecord(int whichItem) {
        try {
            // Removes every tag record that is not -1 and then the item itself. Any exception
            // returns false, but removals already made stay done.
            Annotation parser = new Annotation(store.readRecord(whichItem));
            int tmp = parser.getTag1();
            if(tmp != -1) {
                store.removeRecord(tmp);
            }
            if((tmp = parser.getTag2()) != -1) {
                store.removeRecord(tmp);
            }
            if((tmp = parser.getTag3()) != -1) {
                store.removeRecord(tmp);
            }
            if((tmp = parser.getTag4()) != -1) {
                store.removeRecord(tmp);
            }
            if((tmp = parser.getTag5()) != -1) {
                store.removeRecord(tmp);
            }
            if((tmp = parser.getTag6()) != -1) {
                store.removeRecord(tmp);
            }
            if((tmp = parser.getTag7()) != -1) {
                store.removeRecord(tmp);
            }
            store.removeRecord(whichItem);

            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public byte[] getRecord(AnnotationItem item) {
        return readItemData(item.getRecordId());
    }

	private byte[] readItemData(int whichItem) {
    	Annotation parser;
        try {
            parser = new Annotation(store.readRecord(whichItem));
        } catch(Exception e) {
            return null;
        }
        // Tag3 holds the data record written by storeItem.
        return store.readRecord(parser.getTag3());
    }

    private static String decodeString(byte[] data) throws IOException {
        EndianReader buffer = new EndianReader(data, true);
        if(buffer.readInt() != STRING_SIGNATURE)
            throw new IOException("record not good formated");
        // The record is the "DATA" signature, then a length int, then UTF-16 characters, the same
        // format encodeString writes.
        return buffer.readUtf16(buffer.readInt());
    }

    /** encodes a string as a signed record of UTF-16 characters */
    private static byte[] encodeString(String text) {
        int length = text.length();
        byte[] bytes = null;
        // Sizes the buffer for the 8-byte prefix plus two bytes per char.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(8 + length*2);
        DataOutputStream data = new DataOutputStream(buf);
        try {
            data.writeInt(STRING_SIGNATURE);
            // The length field counts bytes, not chars; for example, "Hi" gives a length of 4 in a
            // 12-byte record.
            data.writeInt(8 + length*2 - 8);
            for(int i = 0; i < length; i++)
                data.writeChar(text.charAt(i));
            bytes = buf.toByteArray();
        } catch(IOException e) {
            // can never happen when writing to a ByteArrayOutputStream
        }
        return bytes;
    }

	public boolean setData(int sequence, int bookmarkCount, byte[] data) {
        if(data == null) {
            // With null data, the header fields stay as they are and only the pending changes are
            // saved.
            return store.save();
        }
		if(store.getRecordCount() <= 0) {
        }

        // Overwrites the existing data record in place, or adds one and stores its id in the
        // cached header.
        int pointer = EndianReader.readIntAt(headerBytes, OFFSET_DATA_POINTER, true);
        if(pointer != -1) {
        	store.writeRecord(data, pointer);
        }
        else {
            pointer = store.addRecord(data);
        	EndianReader.writeIntAt(headerBytes, OFFSET_DATA_POINTER, true, pointer);
        }
        EndianReader.writeIntAt(headerBytes, OFFSET_SEQUENCE, true, sequence);
        EndianReader.writeIntAt(headerBytes, OFFSET_COUNT, true, bookmarkCount);
        int time = (int) (System.currentTimeMillis()/60000);
        // The timestamp is stored in whole minutes, salted the same way as in createEmptyHeader.
        EndianReader.writeIntAt(headerBytes, OFFSET_TIMESTAMP, true, time + TIME_SALT ^ MAGIC_CHECK);
        return store.save();
    }
}

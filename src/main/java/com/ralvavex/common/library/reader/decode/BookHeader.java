package com.ralvavex.common.library.reader.decode;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.filesystem.PDBUtilities;
import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.library.reader.Security;

import java.io.UnsupportedEncodingException;

/**
 * The book header: the PDB header and record 0, which holds the 16-byte PalmDOC header and, when
 * "MOBI" follows at 16, the book header. markupProbe is the cache of BookReader.isUnlocked.
 */
public class BookHeader {
    private static final int MOBI_SIGNATURE = 0x4D4F4249; // "MOBI"
    private static final int HUFF_CDIC = 17480;
    private static final int UTF8_CODEPAGE = 65001;

    public int compression;
    public int textLength;
    public int textRecordCount;
    public int textRecordSize;
    public int encryptionType;
    public String encoding = "windows-1252";
    public byte[] keyBlock = null;
    public int trailingEntryFlags = 0;
    public int huffRecordStart;
    public int huffRecordCount;
    public int datpRecordStart;
    public int datpRecordCount;
    public int firstImageRecord = -1;
    public int markupProbe = 0;
    public int mainIndexRecord = -1;
    public int inflectionIndexRecord = -1;
    public int inputLanguage;
    public int outputLanguage;
    public short dictionaryCode = 0;
    public int primaryDictionary = -1;
    public int secondaryDictionary = -1;
    public int defaultDictionary = -1;

    private final String name;
    private final int stamp;
    private final int creationDate;
    private String fullTitle;
    private int bookType = 3;

    public BookHeader(byte[] pdbHeader, byte[] record0) throws InvalidBookException {
        String type = PDBUtilities.getType(pdbHeader);
        if (record0 == null || record0.length < 16 || !(type.equals("BOOK") || type.equals("TEXt"))) {
            throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
        }
        name = PDBUtilities.getPDBName(pdbHeader);
        stamp = PDBUtilities.getLastModificationDate(pdbHeader);
        creationDate = EndianReader.readIntAt(pdbHeader, 36, true);
        fullTitle = name;

        compression = readShortAt(record0, 0);
        textLength = EndianReader.readIntAt(record0, 4, true);
        textRecordCount = readShortAt(record0, 8);
        textRecordSize = readShortAt(record0, 10);
        encryptionType = readShortAt(record0, 12);

        if (EndianReader.readIntAt(record0, 16, true) == MOBI_SIGNATURE) {
            int headerLength = EndianReader.readIntAt(record0, 20, true);
            // The trailing-entry flags at 242 exist from format version 5 on. PRCGenerator writes
            // the record-0 length as header length with version 1, so byte 242 is its title there.
            boolean extended = EndianReader.readIntAt(record0, 104, true) >= 5 && headerLength >= 0xE4;
            if (record0.length < (extended ? 244 : 128) || record0.length < headerLength) {
                throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
            }
            bookType = EndianReader.readIntAt(record0, 24, true);
            if (EndianReader.readIntAt(record0, 28, true) == UTF8_CODEPAGE) {
                encoding = "UTF-8";
            }
            mainIndexRecord = EndianReader.readIntAt(record0, 40, true);
            inflectionIndexRecord = EndianReader.readIntAt(record0, 44, true);
            defaultDictionary = EndianReader.readIntAt(record0, 92, true);
            inputLanguage = EndianReader.readIntAt(record0, 96, true);
            outputLanguage = EndianReader.readIntAt(record0, 100, true);
            primaryDictionary = inputLanguage;
            secondaryDictionary = outputLanguage;
            if (mainIndexRecord >= 0) {
                dictionaryCode = (short) ((inputLanguage & 0xFF) << 8 | (outputLanguage & 0xFF));
            }
            firstImageRecord = EndianReader.readIntAt(record0, 108, true);
            huffRecordStart = EndianReader.readIntAt(record0, 112, true);
            huffRecordCount = EndianReader.readIntAt(record0, 116, true);
            datpRecordStart = EndianReader.readIntAt(record0, 120, true);
            datpRecordCount = EndianReader.readIntAt(record0, 124, true);
            if (extended) {
                trailingEntryFlags = readShortAt(record0, 242);
            }

            int titleOffset = EndianReader.readIntAt(record0, 84, true);
            int titleLength = EndianReader.readIntAt(record0, 88, true);
            if (titleOffset >= 0 && titleLength > 0 && titleOffset + titleLength <= record0.length) {
                if (encoding.equals("UTF-8")) {
                    try {
                        fullTitle = new String(record0, titleOffset, titleLength, encoding);
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    fullTitle = new String(CharClass.decodeWindows1252(record0, titleOffset, titleLength));
                }
            }
        }

        if (compression != 1 && compression != 2 && compression != HUFF_CDIC) {
            throw new InvalidBookException(InvalidBookException.BOOK_NOT_SUPPORTED);
        }
        // BookReader divides positions by the record size.
        if (textRecordSize == 0) {
            throw new InvalidBookException(InvalidBookException.PALMDOC_WRONG_FORMAT);
        }
    }

    private static int readShortAt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    /**
     * No key, PID or voucher is handled: an encrypted book is refused, and false, which makes
     * BookReader delete the book, is never returned.
     */
    public boolean validateDrm(Security security) throws InvalidBookException {
        if (encryptionType == 0) {
            return true;
        }
        throw new InvalidBookException(InvalidBookException.INVALID_PID);
    }

    /**
     * Total size of the trailing entries of flag bits 1..15. Each entry ends with its size, a
     * varint read backwards whose byte with bit 7 set is the most significant one.
     */
    public static int sumTrailingSizes(byte[] rec, int flags) {
        int end = rec.length;
        for (int bit = 1; bit < 16; bit++) {
            if ((flags >> bit & 1) != 0) {
                int size = 0;
                int shift = 0;
                for (int p = end - 1; p >= 0 && shift < 28; p--) {
                    size |= (rec[p] & 0x7F) << shift;
                    shift += 7;
                    if ((rec[p] & 0x80) != 0) {
                        break;
                    }
                }
                end -= Math.min(size, end);
            }
        }
        return rec.length - end;
    }

    /**
     * Size of the multibyte entry (overlap bytes and their count byte) that ends a UTF-8 record.
     */
    public static int trailingDataSize(byte[] d, int len, String enc) {
        if (len > 0 && enc.equals("UTF-8")) {
            return (d[len - 1] & 3) + 1;
        }
        return 0;
    }

    /**
     * Copies the overlap bytes that precede the count byte of src to out at the given position.
     */
    public static int copyTrailingData(byte[] out, int at, byte[] src, String enc) {
        int n = trailingDataSize(src, src.length, enc) - 1;
        if (n <= 0) {
            return 0;
        }
        System.arraycopy(src, src.length - 1 - n, out, at, n);
        return n;
    }

    public String getTitle() {
        return name;
    }

    /**
     * The PDB name, the same value as getTitle: the annotation file is named after it.
     */
    public String getPdbName() {
        return name;
    }

    /**
     * The PDB modification date, the book stamp of the annotation file (as getStamp).
     */
    public int getModificationDate() {
        return stamp;
    }

    public int getStamp() {
        return stamp;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public int getBookType() {
        return bookType;
    }

    public int getRecordCount() {
        return textLength;
    }

    public int getTextLength() {
        return textLength;
    }

    public int getLastPosition() {
        return textLength;
    }

    /**
     * The PDB creation date.
     */
    public int getCreationDate() {
        return creationDate;
    }
}

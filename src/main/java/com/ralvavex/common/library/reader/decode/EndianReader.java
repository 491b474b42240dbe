/*
 * Reads numbers and strings from a byte array, either in sequence through a cursor that each read
 * advances or at absolute offsets. The byte order chosen at construction applies to readShort and
 * readInt. readUtf16 forces big-endian for its own reads and restores the setting after. readByte,
 * readShort and readInt throw EOFException before moving the cursor, while readBoolean, readBytes,
 * readString and skip do no such check.
 */
package com.ralvavex.common.library.reader.decode;

import com.ralvavex.common.CharClass;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class EndianReader {
    /**
     * Kept as passed in, so writes through getData show up in later reads.
     */
    protected final byte[] data;
    private int position = 0;

    public EndianReader(byte[] data, boolean bigEndian) {
        this.data = data;
        this.bigEndian = bigEndian;
    }

    /**
     * Not final because readUtf16 switches it for the length of its call.
     */
    private boolean bigEndian;


    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Negative once skip or setPosition has moved past the end.
     */
    public int remaining() {
        return this.data.length - this.position;
    }

    public byte getByte(int index) {
        return this.data[index];
    }

    /**
     * Consumes one byte and returns whether it is nonzero; at the end of data the array access
     * throws ArrayIndexOutOfBoundsException rather than EOFException.
     */
    public boolean readBoolean() {
        while (this.data[(this.position++)] != 0) {
            return true;
        }
        return false;
    }

    public byte readByte()
            throws EOFException {
        if (this.position + 1 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading one byte");
        }

        return this.data[(this.position++)];
    }

    /**
     * A negative count reads everything from the cursor to the end; a count past the end makes
     * arraycopy throw IndexOutOfBoundsException with the cursor unchanged.
     */
    public byte[] readBytes(int count)
            throws EOFException {
        if (count < 0) {
            count = this.data.length - this.position;
        }

        byte[] bytes = new byte[count];
        System.arraycopy(this.data, this.position, bytes, 0, count);
        this.position += count;
        return bytes;
    }

    /**
     * Example: bytes 0x12 0x34 read as 0x1234 big-endian and 0x3412 little-endian; values from
     * 0x8000 up come out negative, so callers mask with 0xFFFF for unsigned use.
     */
    public short readShort()
            throws EOFException {
        if (this.position + 2 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading two bytes");
        }

        short value;
        if (this.bigEndian) {
            value = (short) ((this.data[(this.position++)] << 8) + (this.data[(this.position++)] & 0xFF));
        } else {
            value = (short) ((this.data[(this.position++)] & 0xFF) + (this.data[(this.position++)] << 8));
        }
        return value;
    }

    /**
     * The most significant byte stays signed so the result carries the sign; the other three are
     * masked to 0 to 255.
     */
    public int readInt()
            throws EOFException {
        if (this.position + 4 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading four bytes");
        }

        int value;
        if (this.bigEndian) {
            value = (this.data[(this.position++)] << 24) + ((this.data[(this.position++)] & 0xFF) << 16)
                    + ((this.data[(this.position++)] & 0xFF) << 8) + (this.data[(this.position++)] & 0xFF);
        } else {
            value = (this.data[(this.position++)] & 0xFF) + ((this.data[(this.position++)] & 0xFF) << 8)
                    + ((this.data[(this.position++)] & 0xFF) << 16) + (this.data[(this.position++)] << 24);
        }
        return value;
    }

    /**
     * Returns -1 when fewer than four bytes remain at offset, the same value a stored -1 gives.
     */
    public static int readIntAt(byte[] bytes, int offset, boolean bigEndian) {
        if (offset + 4 > bytes.length) {
            return -1;
        }

        int value;
        if (bigEndian) {
            value = (bytes[(offset++)] << 24) + ((bytes[(offset++)] & 0xFF) << 16)
                    + ((bytes[(offset++)] & 0xFF) << 8) + (bytes[(offset++)] & 0xFF);
        } else {
            value = (bytes[(offset++)] & 0xFF) + ((bytes[(offset++)] & 0xFF) << 8)
                    + ((bytes[(offset++)] & 0xFF) << 16) + (bytes[(offset++)] << 24);
        }
        return value;
    }

    /**
     * Writes nothing when fewer than four bytes remain at offset.
     */
    public static void writeIntAt(byte[] bytes, int offset, boolean bigEndian, int value) {
        if (offset + 4 > bytes.length) {
            return;
        }
        if (bigEndian) {
            bytes[(offset++)] = ((byte) (value >>> 24));
            bytes[(offset++)] = ((byte) (value >>> 16 & 0xFF));
            bytes[(offset++)] = ((byte) (value >>> 8 & 0xFF));
            bytes[(offset++)] = ((byte) (value & 0xFF));
        } else {
            bytes[(offset++)] = ((byte) (value & 0xFF));
            bytes[(offset++)] = ((byte) (value >>> 8 & 0xFF));
            bytes[(offset++)] = ((byte) (value >>> 16 & 0xFF));
            bytes[(offset++)] = ((byte) (value >>> 24));
        }
    }

    /**
     * Always little-endian with a signed high byte, so the range is -32768 to 32767: 0x34 0x12
     * gives 0x1234 and 0xFF 0xFF gives -1; no bounds check.
     */
    public static int readShortAt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) + (bytes[(offset + 1)] << 8);
    }

    /**
     * Decodes with the platform default charset, so non-ASCII bytes can read differently between
     * systems.
     */
    public String readString(int length) {
        this.position += length;
        return new String(this.data, this.position - length, length);
    }

    /**
     * Reads byteCount / 2 big-endian code units and leaves an odd last byte unread; if data ends
     * early, the rest of the string is U+0000.
     */
    public String readUtf16(int byteCount) {
        boolean wasBigEndian = this.bigEndian;
        this.bigEndian = true;
        int i = byteCount >> 1;
        char[] chars = new char[i];
        try {
            for (int j = 0; j < i; j++) {
                chars[j] = ((char) readShort());
            }
        } catch (EOFException e) {
        }
        this.bigEndian = wasBigEndian;
        return new String(chars);
    }

    /**
     * Absolute offset with the cursor unchanged; every Java platform must support UTF-8, so the
     * default-charset fallback is not expected to run.
     */
    public String readUtf8(int offset, int length) {
        try {
            return new String(this.data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return new String(this.data, offset, length);
    }

    /**
     * Absolute offset with the cursor unchanged.
     */
    public String readDecoded(int offset, int length) {
        return new String(CharClass.decodeWindows1252(this.data, offset, length));
    }

    /**
     * No bounds check; a later bounded read reports the overrun.
     */
    public void skip(int count) {
        this.position += count;
    }
}

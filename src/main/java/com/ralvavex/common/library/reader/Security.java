package com.ralvavex.common.library.reader;

/**
 * Checksums PIDs and derives book passwords from them.
 */
public abstract class Security {
    /**
     * The alphabet used for the generated characters.
     */
    private static final char[] ALPHABET = {};
    private static final int[] CRC_TABLE = new int[256];

    /**
     * Initiate the CRC Table used by
     * the old CRC32.
     */
    static {
        int c;
        int n;
        int k;
        for (n = 0; n < CRC_TABLE.length; n++) {
            c = n;
            for (k = 0; k < 8; k++)
                if ((c & 1) == 0)
                    c = c >>> 1;
                else
                    c = 0xEDB88320 ^ (c >>> 1);
            CRC_TABLE[n] = c;
        }
    }


    /**
     * Encode using brute CRC32 algorithm
     *
     * @param data The data to Encode
     * @return result of crc32 encoding
     */
    protected static int crc32(byte[] data) {
        int crc = 0;
        for (int i = 0; i < data.length; i++)
            crc = CRC_TABLE[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);

        return crc;
    }

    /**
     * Construct a new Security Class
     * <p/>
     * Can only be called by children
     */
    protected Security() {
    }

    /**
     * Return the device PID.
     *
     * @return the device PID
     */
    abstract public String getPID();

    /**
     * Return the password to open the book from the book inscription.
     *
     * @param cookie0 number indicating the actual book inscription
     * @param cookie8 number indicating the actual book inscription
     * @return the password which corresponds to the inscription
     */
    abstract public String getPassword(int cookie0, int cookie8);

    /**
     * Appends two checksum characters to the given PID.
     */
    static public String getChecksumedPID(String pid) {
        if (pid == null) return null;

        byte[] d = new byte[pid.length()];
        for (int i = 0; i < pid.length(); i++)
            d[i] = (byte) pid.charAt(i);

        int crc = 0x1;
        char[] best = new char[2];
        crc = crc32(d);
        int x = crc ^ (crc >> 16);
        for (int j = 0; j < 2; j++) {
            int a = x & 0xFF;
            int c = (a / ALPHABET.length) ^ (a % ALPHABET.length);
            if (c >= ALPHABET.length) c -= ALPHABET.length;
            best[j] = ALPHABET[c];
            x >>= 8;
        }

        return new StringBuffer(pid).append(best[0]).append(best[1]).toString();
    }

    /**
     * Generate a book password from a PID, or Device inscription
     *
     * @param pid the PID, or the Device inscription to use to generate the password.
     * @param size The Password size.
     * @return the generated password.
     */
    static public String generatePID(String pid, int size) {
        byte[] d = new byte[pid.length()];
        for (int i = 0; i < pid.length(); i++)
            d[i] = (byte) pid.charAt(i);
        int crc = crc32(d);
        byte[] pidHash = new byte[size];
        for (int i = 0; i < pidHash.length; i++) pidHash[i] = 0;
        for (int i = 0, j = 0; i < pid.length(); i++) {
            pidHash[j] = (byte) (pidHash[j] ^ d[i]);
            j++;
            if (j == pidHash.length) j = 0;
        }
        byte[] crcd = new byte[4];
        crcd[0] = (byte) (crc & 0xFF);
        crcd[1] = (byte) (crc >> 8 & 0xFF);
        crcd[2] = (byte) (crc >> 16 & 0xFF);
        crcd[3] = (byte) (crc >> 24 & 0xFF);
        for (int i = 0; i < pidHash.length; i++)
            pidHash[i] = (byte) (pidHash[i] ^ crcd[i & 3]);

        String pwdData = new String();
        for (int i = 0; i < pidHash.length; i++) {
            int v = (pidHash[i] >> 7) + ((pidHash[i] >> 5 & 3) ^ (pidHash[i] & 0x1F));
            pwdData = new StringBuffer(pwdData).append(ALPHABET[v]).toString();
        }
        return pwdData;
    }
}

/*
 * Runs a byte-wise stream cipher keyed by a 16-byte block; BookReader uses it to decrypt text
 * records. Each call rebuilds eight 16-bit key words from the key block, derives one keystream
 * value per byte from them, and then mixes the plain byte into every key word, so each output byte
 * depends on all earlier bytes of the call.
 */
package com.ralvavex.common.library.reader.decode;

class PukallCipher {
    private static final int keyWordCount = 8;
    private final int[] key = new int[keyWordCount];

    /**
     * keyBytes must hold at least 16 bytes; the same call encrypts when decrypting is false.
     */
    public void decrypt(byte[] keyBytes,
                        byte[] input,
                        int inputOffset,
                        byte[] output,
                        int outputOffset,
                        int length,
                        boolean decrypting) {
        int i = 0;
        int j = 0;
        int k = 0;

        for (int m = 0; m < keyWordCount; m++) {
            this.key[m] =
                    ((keyBytes[(m << 1)] << 8 & 0xff00) + (keyBytes[((m << 1) + 1)] & 0xff));
        }

        for (int m = 0; m < length; m++) {
            int word = 0;
            int keyStream = 0;

            for (int n = 0; n < keyWordCount; n++) {
                int mixed = word ^ this.key[n];
                int sum = (j + n) * 20021 + i;
                i = mixed * 346;
                j = sum + i;
                word = mixed * 20021;

                word++;
                keyStream ^= word ^ j;
            }

            int value = input[(m + inputOffset)];
            // The key is fed back with the plain byte: the input when encrypting, the output when decrypting.
            if (!decrypting) {
                value &= 255;
                k = value * 257;
            }
            // Computes value ^ (keyStream >> 8) ^ keyStream, masked to one byte.
            value = (value ^ keyStream >> 8 ^ keyStream) & 255;
            if (decrypting) {
                value &= 255;
                // k repeats the plain byte in both halves of a 16-bit word, so key words stay
                // within 0 to 0xFFFF.
                k = value * 257;
            }
            for (int n = 0; n < keyWordCount; n++)
                this.key[n] ^= k;
            output[(m + outputOffset)] = (byte) value;
        }
    }
}

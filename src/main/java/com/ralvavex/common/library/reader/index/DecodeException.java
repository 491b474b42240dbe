/*
 * Checked exception that carries only a message; only code in this package can construct it.
 */
package com.ralvavex.common.library.reader.index;

public class DecodeException extends Exception {
    DecodeException(String s) {
        super(s);
    }
}

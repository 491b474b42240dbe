package com.ralvavex.common.library.reader;

/**
 * Thrown by a dictionary lookup when the library holds no dictionary.
 */
public class NoDictionaryException extends Exception {
    /**
     *
     * @param s the exception message associate to this exception.
     */
    public NoDictionaryException(String s) {
        super(s);
    }
}

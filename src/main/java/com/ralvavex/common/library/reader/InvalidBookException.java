package com.ralvavex.common.library.reader;

/**
 * Exception throw for all error about book opening and reading.
 */
public class InvalidBookException extends Exception {
    public static String EXPIRED = "Expired";
    public static String BAD_FORMAT = "BadFormat";
    public static String CORRUPTED = "Corrupted";
    public static String UNKNOWN_ERROR = "UNKNOWN";
    public static String INVALID_PID = "PID";
    public static String WRONG_PASSWORD = "Password";
    public static String NOT_YET_ACTIVE = "NotYetActive";
    public static String MULTIPART = "Multipart";
    public static String BOOK_NOT_SUPPORTED = "BookNotSupported";
    public static String PALMDOC_WRONG_FORMAT = "PalmDocWrongFormat";

    /**
     *
     * @param s the exception message associate to this exception.
     */
    public InvalidBookException(String s) {
        super(s);
    }
}

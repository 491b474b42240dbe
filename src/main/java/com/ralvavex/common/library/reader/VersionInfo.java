package com.ralvavex.common.library.reader;

/**
 * Version info of the reader library.
 */
public class VersionInfo {

    public static final String NAME = "Ralvavex Reader";
    /**
     * The major version number
     */
    public static final int MAJOR_VERSION = 5;
    /**
     * The minor version number
     */
    public static final int MINOR_VERSION = 2;
    /**
     * The build number
     */
    public static final int BUILD = 21;

    private VersionInfo() {
    }

}

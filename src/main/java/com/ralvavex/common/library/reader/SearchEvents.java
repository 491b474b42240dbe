/*
 * Callbacks a search uses to report limits, progress, found items and stopping.
 */
package com.ralvavex.common.library.reader;

public interface SearchEvents {
    void init(int maxnode, int maxdoc);

    void setPogression(int current);

    boolean mustStop();

    void found(FoundItem item);

    void close(boolean stopped);
}

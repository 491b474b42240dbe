/*
 * Connects a SearchThread to a SearchEvents callback. Each start method stores the callback and a
 * total, then creates and starts a new thread, which calls back onProgress, onFound and
 * onFinished. Each hit becomes a FoundItem with page numbers. At the end the view jumps to the hit
 * or the reader is closed, and events are closed with whether a hit exists.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.parser.SearchThread;

public class SearchTask
{

    private final BookReader reader;

    private BookViewManager viewManager = null;

    private SearchThread searchThread;

    private boolean forward;

    private int total;

    SearchEvents events;

    SearchTask(BookReader reader)
    {
        this.reader = reader;
    }

    void setViewManager(BookViewManager viewManager)
    {
        this.viewManager = viewManager;
    }

    void startTextSearch(SearchEvents cb, String pattern, int flags, boolean fixedStart, int limit,
    		int startPos, int lastPosition)
    {
        this.events = cb;
        // The low three bits choose the direction: groups 0 and 1 search forward, and 2 to 7
        // search backward. startIndexSearch keeps whatever value forward was given by the last
        // text search.
        int group = flags & 7;

        forward = ((group == 0)
                || (group == 1));

        total = lastPosition;
        searchThread = new SearchThread(reader, this);
        searchThread.setPattern(pattern, flags, fixedStart, limit, startPos);
        searchThread.start();
    }

    void startIndexSearch(SearchEvents cb, int index, boolean visibleOnly, int fromPage,
    		int toPage, int totalPages)
    {
        this.events = cb;
        total = totalPages;
        searchThread = new SearchThread(reader, this);
        searchThread.startAt(fromPage, index, toPage);
        searchThread.start();
    }

    public boolean onProgress(int position)
    {
        // Backward searches report total minus the position.
        if (forward)
            events.setPogression(position);
        else
            events.setPogression(total - position);

        // Hands the callback's mustStop answer back to the thread.
        return events.mustStop();
    }

    public void onFound(int excerptStart, int start, int end, String excerpt)
    {
        // Gives the page of the excerpt start and the page count up to the book's last position.
        FoundItem foundItem = new FoundItem(reader.getIdentifier(), reader
                .getPageCount(excerptStart), reader.getPageCount(reader.header.getLastPosition()),
                excerptStart, start, end, excerpt);
        events.found(foundItem);
    }

    public void onFinished(int hitStart, int hitEnd)
    {
        // Without a view manager, the reader is closed here. With one, the update range starts 40
        // before hitStart, at 0 for a hit in the first 40 chars; no hit (-1) stays negative.
        if (viewManager != null)
        {
            viewManager.search.gotoFoundResult(Math.max(hitStart - 40, Math.min(hitStart, 0)), hitStart,
                    hitEnd, true, true);
        } else
        {
            reader.close();
        }

        // A negative hitStart closes with false.
        if (hitStart >= 0)
        {
            events.close(true);
        } else
        {
            events.close(false);
        }
    }
}

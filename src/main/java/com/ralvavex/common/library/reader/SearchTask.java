package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.parser.SearchThread;

/**
 * Forwards SearchThread callbacks to SearchEvents as progress, hits and completion.
 */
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

    void startTextSearch(SearchEvents cb, String text, int direction, boolean visibleOnly, int fromPage,
    		int toPage, int totalPages)
    {
        this.events = cb;
        // Only the low three bits pick the direction: 0 and 1 are forward, all others backward.
        // The full value still goes to setPattern.
        int search_direction = direction & 7;

        forward = ((search_direction == 0)
                || (search_direction == 1));

        total = totalPages;
        searchThread = new SearchThread(reader, this);
        searchThread.setPattern(text, direction, visibleOnly, fromPage, toPage);
        searchThread.start();
    }

    /**
     * Leaves forward as set by the last text search, or false if none.
     */
    void startIndexSearch(SearchEvents cb, int index, boolean visibleOnly, int fromPage,
    		int toPage, int totalPages)
    {
        this.events = cb;
        total = totalPages;
        searchThread = new SearchThread(reader, this);
        searchThread.startAt(fromPage, index, toPage);
        searchThread.start();
    }

    public boolean onProgress(int processedPages)
    {
        // Backward searches report total minus processed pages.
        if (forward)
            events.setPogression(processedPages);
        else
            events.setPogression(total - processedPages);

        // Returning true tells the thread to stop.
        return events.mustStop();
    }

    public void onFound(int page, int start, int end, String title)
    {
        FoundItem foundItem = new FoundItem(reader.getIdentifier(), reader
                .getPageCount(page), reader.getPageCount(reader.header.getLastPosition()),
                page, start, end, title);
        events.found(foundItem);
    }

    public void onFinished(int initialPage, int finalPage)
    {
        // Without a view manager, the reader is closed here. With one, the update range starts 40
        // before initialPage, at 0 for a hit in the first 40 chars; no hit (-1) stays negative.
        if (viewManager != null)
        {
            viewManager.search.gotoFoundResult(Math.max(initialPage - 40, Math.min(initialPage, 0)), initialPage,
                    finalPage, true, true);
        } else
        {
            reader.close();
        }

        // A negative initialPage closes with false.
        if (initialPage >= 0)
        {
            events.close(true);
        } else
        {
            events.close(false);
        }
    }
}

/*
 * Runs the reading view for one open book. It opens the book through BookReader and picks a
 * RunParser or StreamParser as the content reader. It then lays the text out page by page through
 * a LineBreaker into TextLine buffers, which a SelectionView paints. The public inner objects
 * (navigator, layout, position, annotations, search and the two selections) read and write the
 * manager's shared fields, so a book must be loaded before most of them are used, and closeBook
 * returns those fields to an empty state. Each page start is pushed on positionHistory as open-tag
 * code, text offset, page number and saved reader state; paging back, resizing and restoring
 * replay from these entries, while backHistory keeps the pages left by jumps. When a Utilities
 * object is supplied, the page after the current one is laid out on a background thread into a
 * second buffer, and the navigation methods join or cancel that thread before they touch the
 * reader again.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.cache.ControlCodeTables;
import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;
import com.ralvavex.common.drawing.Dimension;
import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.FontFactory;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.drawing.ImageFactory;
import com.ralvavex.common.drawing.LineMetrics;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.LibrarySettings;
import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.library.reader.decode.EndianReader;
import com.ralvavex.common.library.reader.index.DecodeException;
import com.ralvavex.common.library.reader.index.RecordIndexSearcher;
import com.ralvavex.common.parser.CodeBuffer;
import com.ralvavex.common.parser.FontMetrics;
import com.ralvavex.common.parser.HistoryBuffer;
import com.ralvavex.common.parser.ParserState;
import com.ralvavex.common.parser.RunParser;
import com.ralvavex.common.parser.ShortStack;
import com.ralvavex.common.parser.StreamParser;
import com.ralvavex.common.parser.TagStack;
import com.ralvavex.common.parser.TextBuffer;
import com.ralvavex.common.util.Utilities;

import java.util.Vector;

/**
 * Holds one open book at a time; the grouped objects below are inner-class instances, so each
 * reaches the same reader, typesetter, histories and page buffers without passing them around.
 */
public class BookViewManager {

    // Public Inner Classes

    public final Navigator navigator = new Navigator();

    public final Layout layout = new Layout();

    public final Position position = new Position();

    public final ObjectSelection objectSelection = new ObjectSelection();

    public final Annotations annotations = new Annotations();

    public final WordSelection wordSelection = new WordSelection();

    public final Search search = new Search();

    // External Dependencies

    private final PDBFactory pdbFactory;

    private final FontFactory fontFactory;

    private final ImageFactory imageFactory;

    /**
     * Handed to each BookReader; loadBook then picks the parser from the reader's isUnlocked
     * result.
     */
    private final Security security;

    /**
     * A non-null value turns on background prelayout. schedulePrelayout posts the task through its
     * invokeLater, and nextPage, waitForPrelayout, setSize and loadBook test it before using the
     * second buffer or the thread. Only enablePrelayouting sets it.
     */
    private Utilities prelayoutUtilities = null;

    /**
     * Raised by waitForPrelayout only while it joins the background thread; renderContent checks
     * it at the top of each item, so a cancelled layout returns early instead of finishing the
     * page.
     */
    private boolean prelayoutCancelled = false;

    /**
     * Second page buffer, which the background thread fills with the page after currentPage;
     * nextPage swaps the two. It is created by loadBook when prelayout is on, or by
     * enablePrelayouting when a page already exists.
     */
    TextLine prelayoutPageBuffer = null;

    /**
     * Parser over the book text, chosen in loadBook and set to null by closeBook; setSize and
     * updatePage treat null as no book to lay out.
     */
    ParserState contentReader;

    // Internal State

    private BookViewSettings settings;

    /**
     * Markers that serializeAnnotations writes into a saved position and restoreFromBytes checks;
     * a blob whose header or version marker differs is rejected, and a wrong section marker makes
     * the parse fail.
     */
    private static final int MAGIC_HEADER = 1145132097;

    private static final int MAGIC_VERSION = 1161970002;

    private static final int MAGIC_SECTION = 1161975379;

    /**
     * Sentinel for an absent attribute in lookupIndex results, an unset search resume position and
     * a guide item with no position; as linksFrom it lets renderContent accept links at any
     * non-negative position.
     */
    private static final int NONE = -1;

    /**
     * Default text style rebuilt by applyTextSettings. It is null until the first loadBook or
     * updatePage, and the page-count methods read its font height, so they need it set.
     */
    private TextStyle textStyle;

    /**
     * Null when no book is open; the open methods compare its identifier with the requested one to
     * decide whether the book must be loaded.
     */
    BookReader bookFile;

    // Book State

    private BookItem currentBook;

    /**
     * Per-book store of the saved position, bookmarks and highlights, built in loadBook from the
     * book identifier, the database name and the header stamp; closeBook writes the last position
     * to it.
     */
    private AnnotationStore annotationStore;

    /**
     * One entry for each page laid out since the last jump, holding open-tag code, start offset,
     * page number and reader state. Its top describes the start of the page on screen, which
     * getCurrentOffset, the annotation lookup and search read.
     */
    private HistoryBuffer positionHistory;

    /**
     * Page starts left by jumps in gotoOffset and restoreFromBytes; back replays the top entry and
     * pops it. Entries pushed here carry null data instead of reader state.
     */
    private HistoryBuffer backHistory;

    /**
     * Annotations of the page on screen, filled lazily by getCurrentPageAnnotations; layout and
     * annotation changes set it to null so the next read queries the store again.
     */
    AnnotationItem[] pageAnnotationsCache;

    int backgroundColor = 0;

    final LineBreaker typesetter;

    /**
     * Text position of the body start found by layoutFirstPage. Page numbers are counted from it,
     * gotoOffset clamps targets to it, and a page cannot be turned back before it.
     */
    private int pageOffset = 0;

    /**
     * Guide entries of type 2, collected while loadBook scans the head; loadBook clears the list
     * first, so entries of a previous book do not remain.
     */
    private Vector guideItems = new Vector();

    private String searchText = "";

    /**
     * Start position for the next search with the same query, set by gotoFoundResult to one past
     * the match start. layoutNextPage, movePageBackward and applyLayoutState reset it to NONE, so
     * it lasts only until such a layout.
     */
    private int searchResumePosition = -1;

    private int searchResultColor = 0x0;

    /**
     * Paints the current page and holds line and object selection; each layout path calls
     * setDocument with the page buffer so selection works on what is shown.
     */
    private final SelectionView selectionManager;

    /**
     * Page buffer shown on screen; null before the first load and after closeBook.
     */
    TextLine currentPage;

    /**
     * Page size set by setSize and zero until then; new buffers, text bounds and density estimates
     * all use these values.
     */
    int pageWidth, pageHeight;

    private int xMargin, yMargin;

    /**
     * Page number of the page on screen, counted up and down by navigation and re-estimated from
     * density after jumps.
     */
    private int currentPageNumber;

    public BookViewManager(PDBFactory pdbFactory, FontFactory fontFactory, ImageFactory imageFactory, Security security) {
        contentReader = null;
        this.pdbFactory = pdbFactory;
        this.fontFactory = fontFactory;
        this.imageFactory = imageFactory;
        typesetter = new LineBreaker();
        this.security = security;
        textStyle = null;
        bookFile = null;
        currentBook = null;
        annotationStore = null;
        positionHistory = null;
        backHistory = null;
        pageAnnotationsCache = null;
        pageWidth = pageHeight = 0;
        xMargin = yMargin = 0;
        // restore settings
        settings = LibrarySettings.getInstance().getBookViewSettings();
        // A missing settings object is replaced by a fresh one. A null font name, or a size of
        // zero or less, is then filled from the font factory defaults so that applyTextSettings
        // has a usable font request.
        if (settings == null) {
            settings = new BookViewSettings();
        }
        if (settings.getDefaultFontName() == null) {
            settings.setDefaultFontName(fontFactory.getDefaultFamilyName());
        }
        if (settings.getDefaultFontSize() <= 0) {
            settings.setDefaultFontSize(fontFactory.getDefaultFontSize());
        }
        // initialize selection manager
        selectionManager = new SelectionView();
    }

    // Book Manager

    public BookItem getCurrentBook() {
        return currentBook;
    }

    // Book Opening Methods

    private void loadBook(BookItem book) throws InvalidBookException {
        currentBook = book;
        // The fields are filled in dependency order: the reader needs the book, the annotation
        // store needs the reader's header, and the parser needs the reader.
        bookFile = new BookReader(book, pdbFactory, security);
        annotationStore = new AnnotationStore(pdbFactory, book.getIdentifier(), bookFile.header.getPdbName(),
                bookFile.header.getStamp());
        // A book that is not unlocked is read with RunParser, an unlocked one with StreamParser.
        if (!bookFile.isUnlocked()) {
            contentReader = new RunParser(bookFile);
        } else {
            contentReader = new StreamParser(bookFile);
        }
        positionHistory = new HistoryBuffer(4);
        backHistory = new HistoryBuffer(4);
        // layout initialization
        layout.applyTextSettings();
        guideItems.removeAllElements();
        // rewind to the start of the book and collect the guide items
        navigator.moveToFirstPage(true);
        // The buffers are made after the scan and sized with the current pageWidth and pageHeight;
        // the second one is made only when prelayout is enabled.
        currentPage = newPage();
        if (prelayoutUtilities != null) {
            prelayoutPageBuffer = newPage();
        }
    }

    /**
     * A page buffer of the page size, whose highlights are padded according to the margins.
     */
    private TextLine newPage() {
        TextLine page = new TextLine(imageFactory, pageWidth, pageHeight);
        page.marginX = xMargin;
        page.marginY = yMargin;
        return page;
    }

    /**
     * Loading only scans the head. The first visible page is laid out here, from the saved
     * position or, when restore is not asked for or fails, from the body start.
     */
    public void openBook(BookItem book, boolean restorePosition) throws InvalidBookException {
        loadBook(book);
        if (!restorePosition || !navigator.restoreSavedPosition()) {
            navigator.firstPage();
        }
    }

    /**
     * The loaded book is replaced only when the identifier differs, so a lookup within the same
     * book keeps the reader and histories. gotoOffset then lands near the index position and puts
     * the left page on backHistory.
     */
    public void open(IndexItem indexItem) throws InvalidBookException {
        navigator.waitForPrelayout();
        if (bookFile == null || !indexItem.getIdentifier().equals(bookFile.getIdentifier())) {
            closeBook();
            loadBook(new BookItem(indexItem.getIdentifier(), pdbFactory));
        }
        navigator.gotoOffset(indexItem.getPosition(), false, true);
    }

    /**
     * Works like the index variant, but lands on the found page and highlights the match from its
     * begin to its end position.
     */
    public void open(FoundItem result) throws InvalidBookException {
        navigator.waitForPrelayout();
        if (bookFile == null || !result.getIdentifier().equals(bookFile.getIdentifier())) {
            closeBook();
            loadBook(new BookItem(result.getIdentifier(), pdbFactory));
        }
        search.gotoFoundResult(result.getPageBeginPos(), result.getBeginPosition(), result.getEndPosition(), false,
                false);
    }

    /**
     * Waiting first keeps the background thread from using the reader while it is released.
     */
    public void closeBook() {
        navigator.waitForPrelayout();
        contentReader = null;
        if (bookFile != null) {
            byte[] sessionState;
            // The blob is built before bookFile.close because it reads the header stamp, and
            // before positionHistory is cleared because it reads the top entry; a write failure
            // stores null session data.
            try {
                sessionState = annotations.serializeAnnotations();
            } catch (java.io.IOException ioe) {
                sessionState = null;
            }
            bookFile.close();
            annotationStore.setData(position.getCurrentOffset(), position.getCurrentPageNumber(), sessionState);
        }
        if (currentBook != null) {
            currentBook.loadReadingState();
        }
        currentBook = null;
        bookFile = null;
        annotationStore = null;
        positionHistory = null;
        backHistory = null;
        pageAnnotationsCache = null;
        currentPageNumber = 0;
        // The typesetter and selection are reset so the next book starts with no leftover lines or
        // selection.
        typesetter.reset();
        selectionManager.release();
        currentPage = null;
        prelayoutPageBuffer = null;
    }

    // Index Methods

    public IndexQuery getDefaultIndex() {
        // A main index record number of zero or less means the book has none, and a record that
        // fails to decode also gives null instead of an exception. This needs an open book, since
        // bookFile is read directly.
        if (bookFile.header.mainIndexRecord <= 0) {
            return null;
        }
        RecordIndexSearcher searcher = null;
        try {
            searcher = new RecordIndexSearcher(bookFile.getPdbFile(), bookFile.header.mainIndexRecord);
        } catch (DecodeException e) {
            return null;
        }
        return new IndexQuery(bookFile.getIdentifier(), bookFile.header, searcher);
    }

    /**
     * Uses the same record test as getDefaultIndex but does not decode the index, so it can be
     * true while getDefaultIndex returns null.
     */
    public boolean hasDefaultIndex() {
        if (bookFile.header.mainIndexRecord <= 0) {
            return false;
        }
        return true;
    }

    // Book Navigator

    public class Navigator {

        /**
         * Thread that lays out the next page. It is set when the task runs and cleared by nextPage
         * after a swap and by waitForPrelayout after a join; null means there is nothing to wait
         * for.
         */
        private Thread prelayoutThread;

        /**
         * One task reused for every schedule; schedulePrelayout, run and waitForPrelayout
         * coordinate through its scheduled flag and its monitor.
         */
        private PrelayoutTask prelayoutTask;

        {
            prelayoutTask = new PrelayoutTask();
        }

        private Navigator() {
        }

        // Layout and Painting

        private void layoutNextPage() {
            // Resumes with the item the reader stopped on when the last page was cut; when getEnd
            // returns 0, the next item is fetched instead.
            int type = contentReader.getEnd();
            if (type == 0) {
                type = contentReader.getStart();
            }
            // The push happens before layout, so the new history top records where this page
            // starts: the open-tag code, the position where the previous page ended, the page
            // number the caller has already advanced, and the saved reader state.
            CodeBuffer pageCode = currentPage.getContext();
            positionHistory.push(pageCode, currentPage.getPosition(), currentPageNumber, currentPage.getData());
            // Lines left over from the previous page are laid into the same buffer first; the
            // result says whether more items fit.
            boolean nextLinePossible = typesetter.layoutLine(currentPage, currentPage);
            selectionManager.setDocument(currentPage);
            searchResumePosition = NONE;
            // NONE as linksFrom lets A tokens at any position become links, and Integer.MAX_VALUE
            // as stopPosition never stops the layout early.
            renderContent(type, nextLinePossible, NONE, pageCode, Integer.MAX_VALUE);
            // The cache is dropped before the annotations are applied again, so the lookup uses
            // the new page range.
            pageAnnotationsCache = null;
            layout.applyPageAnnotations();
        }

        /**
         * This lays out content into the typesetter until a line cannot take more or the content
         * ends. It then hands the reader state at the stopping point to emitLine, so the next page
         * resumes there. linksFrom is the position below which A tokens are not parsed as links.
         * stopPosition stops layout once the reader reaches that position.
         */
        void renderContent(int nextType, boolean nextLinePossible, int linksFrom, CodeBuffer pageCode, int stopPosition) {
            int type = nextType;
            boolean loadable = nextLinePossible;
            // first marks that the next text run starts the call or follows a token, so it is
            // added with its style; further runs in a row go through addItem alone.
            boolean first = true;
            // state stays null when nextLinePossible is false and the loop never runs, or when
            // saveState throws; emitLine then gets null.
            byte[] state = null;
            // Items keep being fed while the typesetter accepts them; items of type 4 are consumed
            // even after the line is full, and type 0 ends the content.
            while ((loadable || type == 4) && type != 0) {
                // waitForPrelayout sets prelayoutCancelled, so a background render stops here before the
                // join. Otherwise the join would wait for a whole page.
                if (prelayoutCancelled) {
                    return;
                }
                switch (type) {
                case 1: {
                    TextStyle style = contentReader.getFlags();
                    if (first) {
                        loadable = typesetter.addItemWithStyle(new TextItem(contentReader.getBuffer(), style
                                .getFontState(), contentReader.getDepth()), style);
                        first = false;
                    } else {
                        TextItem item = new TextItem(contentReader.getBuffer(), style.getFontState(), contentReader
                                .getDepth());
                        loadable = typesetter.addItem(item);
                    }
                    break;
                }
                case 2: {
                    // readToken reports through these one-element arrays whether the token closes
                    // an element and whether it closes itself.
                    boolean[] isClosed = new boolean[] { false };
                    boolean[] selfClosing = new boolean[] { false };
                    short code = contentReader.readToken(isClosed, selfClosing);
                    // A token ends a run of text, so the next text run is added with its style
                    // again.
                    first = true;

                    // is there a title?
                    String title;
                    // For a title that is not closed by its own token, the title is stored on the
                    // flags. This lets the TITLE anchor stay open until the element closes, and
                    // the check further down pops it.
                    if ((title = contentReader.getAttributes().lookupText((short) 5)) != null) {
                        if (!selfClosing[0]) {
                            contentReader.getFlags().setHref(title);
                        }
                        Anchor anchor = new Anchor(ObjectSelection.TITLE);
                        anchor.setTitle(title);
                        typesetter.pushTag(anchor, contentReader.getDepth());
                    }

                    // is there an A link?
                    if (code == 48) {
                        boolean hasLink = false;
                        Anchor anchor = new Anchor(ObjectSelection.LINK);
                        StreamParser parser = (StreamParser) contentReader;
                        // An A token becomes a link only when it opens an element and the reader
                        // is past linksFrom. Otherwise linksFrom is lowered to the current
                        // position.
                        if (!isClosed[0] && position.getCurrentPosition() > linksFrom) {
                            hasLink = anchor.parse(parser.getAttributes());
                        }
                        // A parsed link underlines the text that follows and opens a LINK anchor
                        // at the current depth.
                        if (hasLink) {
                            contentReader.getFlags().applyUnderline();
                            typesetter.pushTag(anchor, contentReader.getDepth());
                        } else {
                            // Example: with linksFrom at 500, an A token read at 480 is not a link
                            // and lowers linksFrom to 480, so a later opening A token at 490 in
                            // the same call can be taken as a link.
                            if (position.getCurrentPosition() < linksFrom) {
                                linksFrom = position.getCurrentPosition();
                            }
                            // popTag(0) pops the LINK anchor, since ObjectSelection.LINK is 0,
                            // when an A token closes its element.
                            if (isClosed[0]) {
                                typesetter.popTag(0);
                            }
                        }
                    }
                    // is there an IMG?
                    else if (code == 50) {
                        StreamParser parser = (StreamParser) contentReader;
                        // Attribute 58 holds the image index; without it the token adds no image.
                        int imageIndex = parser.getAttributes().lookupIndex((short) 58);
                        if (imageIndex != NONE) {
                            // Attribute 51 is the alignment; a value of zero or less, NONE
                            // included, falls back to 0x1a.
                            int align = parser.getAttributes().lookupIndex((short) 51);
                            if (align <= 0) // no image align found, so use
                                // default
                                align = 0x1a;

                            // The typesetter's current width and slack are handed to the image as
                            // a Dimension.
                            Dimension imageSize = new Dimension(typesetter.spacing.computeWidth(), typesetter.spacing
                                    .computeSlack());
                            ImageItem image = new ImageItem(imageFactory, contentReader.getFlags().getFontState(),
                                    bookFile, imageIndex, align, imageSize, contentReader.getDepth());
                            // An image that did not load is skipped, and loadable keeps its last
                            // value.
                            if (image.isLoaded()) {
                                boolean selectable = image.isSelectable();
                                // A selectable image gets its own IMAGE anchor, pushed before the
                                // item and popped right after it, so the anchor covers just the
                                // image.
                                if (selectable) {
                                    typesetter.pushTag(new Anchor(ObjectSelection.IMAGE), contentReader.getDepth());
                                }
                                loadable = typesetter.addItemWithStyle(image, contentReader.getFlags());
                                if (selectable) {
                                    typesetter.popTag(ObjectSelection.IMAGE);
                                }
                            }
                        }
                    }

                    // element is closed or the titled token closes itself
                    if ((isClosed[0] && contentReader.getFlags().getHref() == null)
                            || (title != null && selfClosing[0])) {
                        // This pops the TITLE anchor when an element closes with no title pending,
                        // or when the titled token closes itself.
                        typesetter.popTag(ObjectSelection.TITLE);
                    }

                    // Height attribute 55 defaults to 0 when absent. The typed items below
                    // take it as their height.
                    int height = contentReader.getAttributes().lookupIndex((short) 55);
                    if (height == NONE) {
                        height = 0;
                    }

                    // action taken from the control code table
                    short action = NONE;
                    short tableIndex;

                    //take control codes into account
                    if (isClosed[0]) {
                        // Closing tokens read the on-close column of the control table and opening
                        // tokens the on-open column; codes past the map, or mapped to -1, give
                        // action 0.
                        if (code < ControlCodeTables.INDEX_MAP.length) {
                            tableIndex = ControlCodeTables.INDEX_MAP[code];
                            if (tableIndex != -1) {
                                action = ControlCodeTables.TABLE[tableIndex][ControlCodeTables.COLUMN_ON_CLOSE];
                            } else {
                                action = 0;
                            }
                        } else {
                            action = 0;
                        }
                        // Only tokens that open or close a real element change pageCode: openings
                        // are emitted and closings popped when they match, so pageCode lists the
                        // elements still open where the next page starts. Self-closing tokens
                        // leave it as it is.
                        if (!selfClosing[0]) {
                            pageCode.popIf(code, contentReader.getDepth());
                        }
                    } else {
                        if (code < ControlCodeTables.INDEX_MAP.length) {
                            tableIndex = ControlCodeTables.INDEX_MAP[code];
                            if (tableIndex != -1) {
                                action = ControlCodeTables.TABLE[tableIndex][ControlCodeTables.COLUMN_ON_OPEN];
                            } else {
                                action = 0;
                            }
                        } else {
                            action = 0;
                        }
                        if (!selfClosing[0]) {
                            pageCode.emit(code, contentReader.getAttributes(), contentReader.getDepth());
                        }
                    }

                    // Example: an opening token whose map entry is k takes
                    // TABLE[k][COLUMN_ON_OPEN]; if that is 1, a block break is added with the
                    // height from attribute 55, or 0. Action values outside 0 to 7 add nothing.
                    switch (action) {
                    case (0): //None, should do nothing
                        break;
                    case (1):
                    {
                        TypedReaderItem item = new TypedReaderItem(TypedReaderItem.BLOCK_BREAK, contentReader.getFlags().getFontState(),
                                contentReader.getDepth());
                        item.setHeight(height);
                        loadable = typesetter.addItem(item);
                    }
                        break;
                    case (2):
                    {
                        // Action 2 on an opening token of code 31 gives an indented break; every
                        // other case of action 2 gives a paragraph break.
                        if (code == 31 && !isClosed[0]) {
                            TypedReaderItem item = new TypedReaderItem(TypedReaderItem.INDENTED_BREAK, contentReader.getFlags().getFontState(),
                                    contentReader.getDepth());
                            item.setHeight(height);
                            loadable = typesetter.addItem(item);
                        } else {
                            TypedReaderItem item = new TypedReaderItem(TypedReaderItem.PARAGRAPH_BREAK, contentReader.getFlags().getFontState(),
                                    contentReader.getDepth());
                            item.setHeight(height);
                            loadable = typesetter.addItem(item);
                        }
                    }
                        break;
                    case (3):
                    {
                        // Page and line breaks do not take the height attribute.
                        TypedReaderItem item = new TypedReaderItem(TypedReaderItem.PAGE_BREAK, contentReader.getFlags().getFontState(),
                                contentReader.getDepth());
                        loadable = typesetter.addItem(item);
                    }
                        break;
                    case (4):
                    {
                        TypedReaderItem item = new TypedReaderItem(TypedReaderItem.LINE_BREAK, contentReader.getFlags().getFontState(),
                                contentReader.getDepth());
                        loadable = typesetter.addItem(item);
                    }
                        break;
                    // Actions 5 and 7 add the same line break as action 4.
                    case (5):
                    case (7):
                    {
                        TypedReaderItem item = new TypedReaderItem(TypedReaderItem.LINE_BREAK, contentReader.getFlags().getFontState(),
                                contentReader.getDepth());
                        loadable = typesetter.addItem(item);
                    }
                        break;
                    case (6): // paragraph break, rendered as blank text
                    {
                        TextStyle style = contentReader.getFlags();
                        TextItem item = new TextItem(new TextBuffer("   "), style.getFontState(), contentReader
                                .getDepth());
                        // The result of this addItem is not kept, so loadable stays as it was
                        // before the token.
                        typesetter.addItem(item);
                    }
                    }
                    break;
                }
                case 3: {
                    // Type 3 adds glue with the current font state and depth.
                    TypedReaderItem item = new TypedReaderItem(TypedReaderItem.GLUE, contentReader.getFlags().getFontState(),
                            contentReader.getDepth());
                    loadable = typesetter.addItem(item);
                    break;
                }
                }
                // Reaching stopPosition forces the line to commit and ends the loop. movePageBackward
                // passes the start of the current page here so the trial layout stops at it.
                if (contentReader.getDepth() >= stopPosition) {
                    loadable = false;
                    typesetter.commitLine(false);
                }
                // When the line is full, the reader state is saved at that point, so emitLine can
                // store where the next page resumes. While type 4 items keep the loop going, the
                // save repeats and the last one is kept.
                if (!loadable) {
                    try {
                        state = contentReader.saveState();
                    } catch (java.io.IOException ioe) {
                        state = null;
                    }
                }
                type = contentReader.getStart();
            }
            // At the end of the content, a block break is added and the reader state is saved at
            // that end.
            if (type == 0) {
                TypedReaderItem eop = new TypedReaderItem(TypedReaderItem.BLOCK_BREAK, contentReader.getFlags().getFontState(), contentReader
                        .getDepth());
                typesetter.addItem(eop);
                try {
                    state = contentReader.saveState();
                } catch (java.io.IOException ioe) {
                    state = null;
                }
            }
            if (typesetter.emitLine(contentReader.getDepth(), state, pageCode) && type == 0) {
                typesetter.endLayout();
            }
        }

        /**
         * Runnable posted through prelayoutUtilities.invokeLater; when it runs, it starts a thread
         * that lays out the page after currentPage into prelayoutPageBuffer.
         */
        class PrelayoutTask implements Runnable {

            /**
             * Set by schedulePrelayout and cleared when the task runs or when waitForPrelayout
             * cancels it.
             */
            public boolean scheduled = false;

            private PrelayoutTask() {
            }

            /**
             * Synchronized on the task, the same monitor that waitForPrelayout takes to clear the
             * flag, so a cancel lands either before this check or after prelayoutThread has been
             * set, and the join then finds the thread.
             */
            public synchronized void run() {
                // A task that waitForPrelayout cancelled after it was scheduled does nothing, so no
                // thread starts on a closed book or while the page is laid out again. The flag is
                // cleared first so a schedulePrelayout call made while this runs can schedule the task again.
                if (!scheduled) {
                    return;
                }
                scheduled = false;
                try {
                    prelayoutThread = new Thread() {

                        // History and page number are not touched here; nextPage updates them when
                        // it swaps the buffer in.
                        public void run() {
                            int type = contentReader.getEnd();
                            if (type == 0) {
                                type = contentReader.getStart();
                            }
                            // A complete current page has no page after it, so the buffer is
                            // emptied and marked complete instead.
                            if (!currentPage.isComplete()) {
                                // The lines left over from currentPage are laid into the second
                                // buffer, not into the shown page.
                                boolean nextLinePossible = typesetter.layoutLine(currentPage, prelayoutPageBuffer);
                                // A new CodeBuffer built from the page context receives this run's
                                // emits and pops.
                                renderContent(type, nextLinePossible, NONE, new CodeBuffer(currentPage.getContext()),
                                        Integer.MAX_VALUE);
                                // Annotations are fetched for the span from the current page end
                                // to the end of the buffer, the range that buffer now holds, and
                                // the page is painted with no Graphics so it is ready before the
                                // swap.
                                AnnotationItem[] annotations = BookViewManager.this.annotations
                                        .getAnnotationsInRange(currentPage.getPosition(), prelayoutPageBuffer
                                                .getPosition());
                                layout.applyAnnotations(prelayoutPageBuffer, annotations);
                                prelayoutPageBuffer.paint(null, pageWidth, pageHeight, backgroundColor);
                            } else {
                                prelayoutPageBuffer.clearHighlights();
                                prelayoutPageBuffer.clear();
                                prelayoutPageBuffer.markComplete();

                            }
                        }
                    };
                    prelayoutThread.start();
                } catch (IllegalThreadStateException e) {
                }
            }
        }

        // Page Flipping

        public void firstPage() {
            waitForPrelayout();
            try {
                // The InvalidBookException is dropped here; the same head scan already had to pass
                // in loadBook.
                moveToFirstPage(false);
            } catch (InvalidBookException e) {
            }
            layoutNextPage();
            schedulePrelayout();
        }

        /**
         * Example of the test: with no toc entry and no start entry, both lookups give null, the
         * first clause is true, and firstPage runs without gotoGuideItem being called. If either
         * entry exists, the first clause is false and the result depends on gotoGuideItem.
         */
        public boolean gotoTOC() {
            final String tocType = "toc";
            final String startType = "start";
            GuideItem gi;
            if ((gi = findGuideItem(tocType, (byte) 2)) == null
                    && (gi = findGuideItem(startType, (byte) 2)) == null || !gotoGuideItem(gi)) {
                firstPage(); // just ensure we are on the right page
                return false;
            }
            return true;
        }

        /**
         * Returns a new array in collection order, empty when no entries were collected.
         */
        public GuideItem[] getGuideItems() {
            GuideItem[] gi = new GuideItem[guideItems.size()];
            for (int i = 0; i < guideItems.size(); i++) {
                gi[i] = (GuideItem) guideItems.elementAt(i);
            }
            return gi;
        }

        /**
         * First entry in collection order whose type and target both match; null when none does.
         */
        private GuideItem findGuideItem(String target, byte type) {
            GuideItem gi;
            for (int i = 0; i < guideItems.size(); i++) {
                gi = (GuideItem) guideItems.elementAt(i);
                if (gi.getType() == type && gi.getTarget().equals(target))
                    return gi;
            }
            return null;
        }

        /**
         * The wait comes before the null check, so even a rejected call cancels a pending
         * prelayout. A valid item is reached by estimate, and the left page goes on backHistory.
         */
        public boolean gotoGuideItem(GuideItem gi) {
            waitForPrelayout();
            if (gi == null || gi.getPosition() == NONE) {
                return false;
            }
            gotoOffset(gi.getPosition(), false, true);
            schedulePrelayout();
            return true;
        }

        /**
         * The store's record data is the saved blob; its sequence is passed as the text position
         * and its count as the page number. The method returns false, with no page laid out, when
         * there is no record or the blob is rejected.
         */
        private boolean restoreSavedPosition() {
            waitForPrelayout();
            byte[] data;
            if ((data = annotationStore.getRecordData()) == null)
                return false;
            if (!restoreFromBytes(data, annotationStore.getSequence(), annotationStore.getCount()))
                return false;
            schedulePrelayout();
            return true;
        }

        /**
         * Nothing happens when the page starts at the body start.
         */
        public void previousPage() {
            if (!isPreviousPagePossible()) {
                return;
            }
            waitForPrelayout();
            // When earlier pages of this run are in positionHistory, the top (this page) is popped
            // and the page below is replayed from its saved code and offset without resetting
            // history; otherwise movePageBackward has to find the page before.
            if (positionHistory.size() > 1) {
                currentPage.clear();
                positionHistory.pop();
                applyLayoutState(positionHistory.peekPageNumber(), positionHistory.peek(), positionHistory.peekOffset(),
                        false);
            } else {
                movePageBackward();
            }
            schedulePrelayout();
        }

        public void nextPage() {
            TextLine tempPageBuffer;
            // With prelayout enabled, this waits for the full background layout (prelayoutCancelled
            // stays false, so renderContent runs to the end). It then swaps the two page buffers.
            if (prelayoutUtilities != null && prelayoutThread != null) {
                try {
                    prelayoutThread.join();
                } catch (InterruptedException e) {
                }
                // A finished book stops here after the join, with no swap and no number change.
                if (currentPage.isComplete()) {
                    return;
                }
                // The number is bumped before the push so the history entry carries the new page's
                // number, as layoutNextPage does.
                currentPageNumber++;
                positionHistory.push(currentPage.getContext(), currentPage.getPosition(), currentPageNumber,
                        currentPage.getData());
                tempPageBuffer = currentPage;
                currentPage = prelayoutPageBuffer;
                prelayoutPageBuffer = tempPageBuffer;
                prelayoutPageBuffer.clear();
                // A null thread makes waitForPrelayout and later nextPage calls skip the join
                // until schedulePrelayout schedules a new thread.
                prelayoutThread = null;
                selectionManager.setDocument(currentPage);
                pageAnnotationsCache = null;
            } else {
                // Reached when prelayout is off or no thread has started since the last swap or
                // cancel; the page is then laid out synchronously.
                if (currentPage.isComplete()) {
                    return;
                }
                waitForPrelayout();
                currentPageNumber++;
                layoutNextPage();
            }
            schedulePrelayout();
        }

        /**
         * Page numbers map to text offsets through the density set from page size and font height.
         * The offset is counted from the body start, so pageOffset is added back, and the exact
         * seek replays tokens from up to 500 positions earlier.
         */
        public void gotoPage(int page) {
            waitForPrelayout();
            bookFile.setDensity(pageWidth, pageHeight, textStyle.getFont().getHeight());
            gotoOffset(bookFile.getPageOffset(page) + pageOffset, true, true);
            schedulePrelayout();
        }

        // Position Query

        public boolean isBackPossible() {
            return backHistory.size() > 0;
        }

        public boolean isNextPagePossible() {
            return !currentPage.isComplete();
        }

        public boolean isPreviousPagePossible() {
            // Compares the first run position of the shown page with the body start; a page that
            // begins at the body start cannot go back.
            return currentPage.getFirstRunLevel() > pageOffset;
        }

        // Internals

        public boolean back() {
            // Replays the latest jump origin with resetHistory true, so positionHistory restarts
            // at that page; nothing is recorded for going forward again.
            if (backHistory.size() > 0) {
                waitForPrelayout();
                applyLayoutState(backHistory.peekPageNumber(), backHistory.peek(), backHistory.peekOffset(), true);
                backHistory.pop();
                schedulePrelayout();
                return true;
            }
            return false;
        }

        private void waitForPrelayout() {
            // A task scheduled but not yet run has no thread to join; it is cancelled instead.
            synchronized (prelayoutTask) {
                prelayoutTask.scheduled = false;
            }
            if (prelayoutUtilities != null && prelayoutThread != null) {
                // Raised before the join so the thread's renderContent returns at its next loop
                // check instead of finishing the page.
                prelayoutCancelled = true;
                try {
                    prelayoutThread.join();
                } catch (InterruptedException e) {
                }
                // The aborted or stale page must not be swapped in by nextPage.
                prelayoutThread = null;
                prelayoutCancelled = false;
            }
        }

        /**
         * The flag keeps a second call from posting the task again before it has run; it is set
         * before invokeLater.
         */
        private void schedulePrelayout() {
            if (prelayoutUtilities != null && !prelayoutTask.scheduled) {
                prelayoutTask.scheduled = true;
                prelayoutUtilities.invokeLater(prelayoutTask);
            }
        }

        // Layout Packer

        private void moveToFirstPage(boolean computeGuides) throws InvalidBookException {
            // Seeks the reader to position 0 without estimating, empties the page history and
            // fetches the first item before the head scan; computeGuides true means the scan only
            // collects guides.
            currentPageNumber = 1;
            contentReader.tryMatch(0, false, textStyle);
            positionHistory.clear();
            contentReader.getStart();
            layoutFirstPage(!computeGuides);
        }

        // when setupPage is false the guide items are collected instead of setting up the page
        private void layoutFirstPage(boolean setupPage) throws InvalidBookException {
            boolean bodyFound = false;
            // The scan gives up after 100 text runs or tokens outside the head that are not body,
            // guide, head or guide-list tokens. Example: 100 such items before any body token end
            // the loop with bodyFound false, and BAD_FORMAT is thrown.
            int skipTextLeft = 100;
            boolean inHead = false;
            boolean inGuide = false;
            byte[] state = null;
            int type = contentReader.getEnd();
            if (type == 0) {
                type = contentReader.getStart();
            }
            short code;
            int pageStartIndex = 0;
            CodeBuffer pageCode = new CodeBuffer();
            while (!bodyFound && type != 0 && skipTextLeft > 0) {
                switch (type) {
                case 1:
                    if (!inHead) {
                        skipTextLeft--;
                    }
                    break;
                case 2:
                    boolean[] isClosed = new boolean[] { false };
                    boolean[] selfClosing = new boolean[] { false };
                    code = contentReader.readToken(isClosed, selfClosing);
                    switch (code) {
                    case 2:
                        // Code 2 marks the body: its code goes into the page code, and its
                        // position becomes pageOffset, the body start that page numbers are
                        // counted from. This happens in both modes.
                        bodyFound = true;
                        pageCode.emit(code, contentReader.getAttributes(), contentReader.getDepth());
                        pageStartIndex = contentReader.getDepth();
                        pageOffset = pageStartIndex;
                        break;
                    case 64:
                        // Guide entries are read only while collecting, and only from opening
                        // tokens inside an open guide list (code 67).
                        if (setupPage || isClosed[0] || !inGuide) {
                            break;
                        }
                        String title = contentReader.getAttributes().lookupText((short) 5);
                        String target = contentReader.getAttributes().lookupText((short) 66);
                        // An entry needs both title and target; without a position (attribute 59)
                        // it is dropped.
                        if (title == null || target == null)
                            break;
                        // Each entry gets type 2, the type gotoTOC searches for.
                        GuideItem gi = new GuideItem(title, target, (byte) 2);
                        int offset = contentReader.getAttributes().lookupIndex((short) 59);
                        if (offset != NONE) {
                            gi.setPosition(offset);
                            guideItems.addElement(gi);
                        }
                        break;
                    case 65:
                        // Codes 65 and 67 open and close the head and the guide list; inside the
                        // head, text and other tokens do not count against the limit.
                        inHead = !isClosed[0];
                        break;
                    case 67:
                        inGuide = !isClosed[0];
                        break;
                    default:
                        if (!inHead) {
                            skipTextLeft--;
                        }
                    }
                    break;
                }
                // The reader state is saved only on the iteration that ends the scan, before the
                // next item is fetched.
                if (setupPage && (bodyFound || type == 0 || skipTextLeft <= 0)) {
                    try {
                        state = contentReader.saveState();
                    } catch (java.io.IOException ioe) {
                        state = null;
                    }
                }
                type = contentReader.getStart();
            }
            if (!bodyFound) {
                throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
            }
            // The page starts at the body token with the state saved there; in guide mode
            // currentPage is left alone.
            if (setupPage) {
                currentPage.setRun(new TypedReaderItem(TypedReaderItem.PAGE_START, textStyle.getFontState(), pageStartIndex), pageStartIndex,
                        state, pageCode);
            }
        }

        private void movePageBackward() {
            int pageFirstIndex;
            int pageStartIndex;

            CodeBuffer pageCode;
            // History is emptied because the page before is rebuilt from a trial layout, not from
            // saved entries.
            positionHistory.clear();
            pageFirstIndex = currentPage.getFirstRunLevel();
            pageStartIndex = pageFirstIndex;
            // When the count drops to zero or below, it is estimated from density instead.
            currentPageNumber--;
            if (currentPageNumber <= 0) {
                bookFile.setDensity(pageWidth, pageHeight, textStyle.getFont().getHeight());
                currentPageNumber = bookFile.getPageCount(pageStartIndex - pageOffset);
            }
            // The trial starts one layout key, derived from page size and font height, before the
            // current page start, and never before the body start. Example: with a page at 5000,
            // pageOffset 120 and a key of 1800 it starts at 3200; with a key of 6000 it starts at
            // 120.
            pageFirstIndex -= BookReader.computeLayoutKey(pageWidth, pageHeight, textStyle.getFont().getHeight());
            if (pageFirstIndex < pageOffset) {
                pageFirstIndex = pageOffset;
            }
            // An exact seek, so the trial begins at a real reader position with a fresh page code.
            startPageAt(pageFirstIndex, true);
            contentReader.getStart();
            int type = contentReader.getEnd();
            if (type == 0) {
                type = contentReader.getStart();
            }
            pageCode = currentPage.getContext();
            boolean nextLinePossible = typesetter.layoutLine(currentPage, currentPage);
            // The rewinder is set to force a break, then renderContent lays text from the trial
            // start and stops once the reader reaches the old page start; findBreakIndex
            // afterwards gives nextOffset.
            typesetter.rewinder.forceBreak();
            searchResumePosition = NONE;
            renderContent(type, nextLinePossible, NONE, pageCode, pageStartIndex);
            int nextOffset = typesetter.rewinder.findBreakIndex();
            selectionManager.setDocument(currentPage);
            pageAnnotationsCache = null;
            layout.applyPageAnnotations();
            // This re-seeks exactly to the rewind position so the page opened tags are rebuilt for
            // it before layoutNextPage lays it out.
            layoutOffsetRange(pageFirstIndex, nextOffset);
            layoutNextPage();
        }

        private void gotoOffset(int offset, boolean dontEstimate, boolean updateHistory) {
            // Targets before the body are moved to the body start.
            if (offset < pageOffset) {
                offset = pageOffset;
            }
            // A target at or past the text end is moved 420 positions before the end and sought
            // exactly; example: a length of 10000 and an offset of 12000 give 9580.
            if (offset >= bookFile.header.getTextLength()) {
                offset = bookFile.header.getTextLength() - 420;
                dontEstimate = true;
            }
            bookFile.setDensity(pageWidth, pageHeight, textStyle.getFont().getHeight());
            // The page number is estimated from the offset relative to the body start, whichever
            // seek follows.
            currentPageNumber = bookFile.getPageCount(offset - pageOffset);
            // The exact seek replays tokens from 500 positions earlier, or from the body start if
            // that is later, so elements opened in that span are in the page code. Example: offset
            // 700 with pageOffset 300 replays from 300, and offset 2000 replays from 1500.
            if (dontEstimate) {
                layoutOffsetRange((offset - 500 > pageOffset ? offset - 500 : pageOffset), offset);
            } else {
                startPageAt(offset, dontEstimate);
            }
            // The page being left goes on backHistory before positionHistory is cleared, so back
            // can return to it; this is skipped when no page was shown yet.
            if (updateHistory && positionHistory.peek() != null) {
                backHistory.push(positionHistory.peek(), positionHistory.peekOffset(), positionHistory.peekPageNumber(),
                        null);
            }
            // layoutNextPage then pushes the new page as the only entry.
            positionHistory.clear();
            contentReader.getStart();
            layoutNextPage();
        }

        private void layoutOffsetRange(int fromOffset, int toOffset) {
            boolean seeking = true;
            byte[] state = null;
            // Seeks exactly to fromOffset, then reads forward to toOffset, replaying only element
            // opens and closes into the page code; text, glue and other items are passed over
            // without layout.
            startPageAt(fromOffset, true);
            CodeBuffer pageCode = currentPage.getContext();
            int type;
            // When the seek already lands at or past toOffset, no scanning is needed and the state
            // is saved at once; the pending item is then taken with getEnd instead of fetching a
            // new one.
            seeking = (contentReader.getDepth() >= toOffset) ? false : true;
            if (!seeking) {
                try {
                    state = contentReader.saveState();
                } catch (java.io.IOException ioe) {
                    state = null;
                }
            }
            type = (contentReader.getDepth() >= toOffset) ? contentReader.getEnd() : contentReader.getStart();
            // After toOffset is reached, the loop continues only through type 4 items, saving the
            // state each time, so the latest save is kept.
            while ((seeking || (type == 4)) && type != 0) {
                switch (type) {
                case 2:
                    boolean[] isClosed = new boolean[] { false };
                    boolean[] selfClosing = new boolean[] { false };
                    short code = contentReader.readToken(isClosed, selfClosing);
                    if (isClosed[0]) {
                        if (!selfClosing[0]) {
                            pageCode.popIf(code, contentReader.getDepth());
                        }
                    } else {
                        if (!selfClosing[0]) {
                            pageCode.emit(code, contentReader.getAttributes(), contentReader.getDepth());
                        }
                    }
                    break;
                }
                if (contentReader.getDepth() >= toOffset) {
                    seeking = false;
                }
                if (!seeking) {
                    try {
                        state = contentReader.saveState();
                    } catch (java.io.IOException ioe) {
                        state = null;
                    }
                }
                if (seeking || type == 4) {
                    type = contentReader.getStart();
                }
            }
            if (type == 0) {
                try {
                    state = contentReader.saveState();
                } catch (java.io.IOException ioe) {
                    state = null;
                }
            }
            // The page run starts at the reader's final position with that state and the rebuilt
            // page code.
            currentPage.setRun(new TypedReaderItem(TypedReaderItem.PAGE_START, textStyle.getFontState(), contentReader.getDepth()),
                    contentReader.getDepth(), state, pageCode);
        }

        private void startPageAt(int offset, boolean dontEstimate) {
            // With dontEstimate, the run is recorded at the reader's actual position after
            // tryMatch; otherwise it is recorded at the requested offset.
            contentReader.tryMatch(offset, dontEstimate, textStyle);
            byte[] state;
            try {
                state = contentReader.saveState();
            } catch (java.io.IOException ioe) {
                state = null;
            }
            int pos = offset;
            if (dontEstimate) {
                pos = contentReader.getDepth();
            }
            // The page code starts fresh with code 2, the code layoutFirstPage takes as the body
            // start, emitted at position 0; elements opened before offset are only added when
            // layoutOffsetRange replays them.
            CodeBuffer pageCode = new CodeBuffer();
            pageCode.emit((short) 2, new TagStack(), 0);
            currentPage.setRun(new TypedReaderItem(TypedReaderItem.PAGE_START, textStyle.getFontState(), offset), pos, state, pageCode);
        }

        private void applyLayoutState(int pageNumber, CodeBuffer pageCode, int textPosition, boolean resetHistory) {
            int codePosition;
            int type;
            byte[] state;
            currentPageNumber = pageNumber;
            ShortStack stack = new ShortStack();
            ElementStack styles = new ElementStack();
            Anchor[] openAnchor = new Anchor[1];
            // Decoding the saved page code rebuilds the open-element stack, the style stack and
            // the text style, and reports an anchor that was still open at the page start.
            pageCode.decodeTo(stack, styles, textStyle, openAnchor);
            codePosition = pageCode.getPosition();
            // renderContent emits and pops into this new CodeBuffer and not into pageCode, so the
            // entry pageCode came from keeps describing the page start.
            CodeBuffer sandboxPageCode = new CodeBuffer(pageCode);
            // process moves the reader to the text position and code position with the decoded
            // stacks.
            contentReader.process(textPosition, codePosition, textStyle, stack, styles);
            try {
                state = contentReader.saveState();
            } catch (java.io.IOException ioe) {
                state = null;
            }
            currentPage.setRun(new TypedReaderItem(TypedReaderItem.PAGE_START, textStyle.getFontState(), textPosition), textPosition, state,
                    sandboxPageCode);
            type = contentReader.getStart();
            if (type == 0) {
                type = contentReader.getStart();
            }
            // With resetHistory, the replayed page becomes the only history entry; previousPage
            // passes false because its entry is already on top.
            if (resetHistory) {
                positionHistory.clear();
                positionHistory.push(sandboxPageCode, textPosition, pageNumber, state);
            }
            boolean nextLinePossible = typesetter.beginLayout(contentReader.getFlags(), currentPage, currentPage);
            selectionManager.setDocument(currentPage);
            // The anchor found open at the page start is pushed again, so a link or title that
            // runs across the page start stays in effect.
            if (openAnchor[0] != null) {
                typesetter.pushTag(openAnchor[0], contentReader.getDepth());
            }
            searchResumePosition = NONE;
            // codePosition is passed as linksFrom, so A tokens before the restored code position are not
            // taken as links.
            renderContent(type, nextLinePossible, codePosition, sandboxPageCode, Integer.MAX_VALUE);
            pageAnnotationsCache = null;
            layout.applyPageAnnotations();
        }

        private boolean restoreFromBytes(byte[] blob, int textPosition, int pageNumber) {
            CodeBuffer pageCode;
            try {
                // Parsed layout: header marker, a skipped length, version marker, a section count
                // that must be 1, a count of 4-byte entries to skip, section marker, a 4-byte size
                // that must be 4 and is skipped, one ignored int, and a length-prefixed block that
                // is skipped. Then come the layout size, the code position, the reader state of
                // layout size minus 4 bytes, and the page code bytes to the end.
                EndianReader dis = new EndianReader(blob, true);
                if (dis.readInt() != MAGIC_HEADER)
                    return false;
                dis.skip(4);
                if (dis.readInt() != MAGIC_VERSION)
                    return false;
                int sections = dis.readInt();
                // Header and version mismatches return false directly; the other format errors
                // throw and end in the same false result below.
                if (sections != 1)
                    throw new Exception("version not supported");
                sections = dis.readInt();
                // Example: a blob from serializeAnnotations holds 0 here, so nothing is skipped;
                // its later length field holds 8, which skips its last two ints.
                dis.skip(sections << 2);
                if (dis.readInt() != MAGIC_SECTION)
                    throw new Exception("Wrong format");
                int laySecSize = dis.readInt();
                if (laySecSize != 4)
                    throw new Exception("Must read 4 I don't know why");
                dis.skip(laySecSize);
                dis.readInt();
                dis.skip(dis.readInt());
                laySecSize = dis.readInt();
                dis.getPosition();
                int codePosition = dis.readInt();
                byte[] saveState = dis.readBytes(laySecSize - 4);
                // The reader state is restored before the page code bytes are read.
                contentReader.restoreState(saveState);
                // the rest of the data holds the page code
                byte[] code = dis.readBytes(-1);
                // The page code is rebuilt from the remaining bytes with the code position read
                // above.
                pageCode = new CodeBuffer(code, codePosition);
            } catch (Exception e) {
                return false;
            }
            // The page being left is put on backHistory with the current page number, so back can
            // return from the restored position.
            if (positionHistory.size() > 0) {
                backHistory.push(positionHistory.peek(), positionHistory.peekOffset(), currentPageNumber, null);
            }
            applyLayoutState(pageNumber, pageCode, textPosition, true);
            return true;
        }
    }

    // Drawing Methods

    public class Layout {

        private Layout() {
        }

        // Book Layout

        public boolean setSize(int width, int height) {
            // Waits first, because resizing the buffers would disturb a background page in
            // progress.
            navigator.waitForPrelayout();
            pageWidth = width;
            pageHeight = height;
            if (currentPage != null) {
                currentPage.reset(imageFactory, pageWidth, pageHeight);
            }
            if (prelayoutUtilities != null && prelayoutPageBuffer != null) {
                prelayoutPageBuffer.reset(imageFactory, pageWidth, pageHeight);
            }
            // The text area runs from the margins to the size minus the margins; example: width
            // 480 with an x margin of 10 gives 10 to 470.
            typesetter.spacing.setBounds(xMargin, yMargin, width - xMargin, height - yMargin);
            // Returns false without layout when there is nothing to redo, such as before the first
            // book or after closeBook; the reader check comes before positionHistory is read.
            if (textStyle == null || contentReader == null || positionHistory.size() <= 0) {
                return false;
            }
            // The page on screen is laid out again from its start entry at the new size, leaving
            // that entry as the only history.
            navigator.applyLayoutState(positionHistory.peekPageNumber(), positionHistory.peek(),
                    positionHistory.peekOffset(), true);
            navigator.schedulePrelayout();
            return true;
        }

        public BookViewSettings getSettings() {
            return settings;
        }

        // Annotation Painting

        private void applyPageAnnotations() {
            AnnotationItem[] annotations = BookViewManager.this.annotations.getCurrentPageAnnotations();
            applyAnnotations(currentPage, annotations);
        }

        final void applyAnnotations(TextLine textLine, AnnotationItem[] annotations) {
            // Old highlights are cleared first, so applying again replaces them instead of adding
            // to them.
            textLine.clearHighlights();
            // A store that failed to read was reset and gives null: no highlights.
            for (int i = 0; annotations != null && i < annotations.length; i++)
                if (annotations[i].getType() == AnnotationItem.BT_HIGHLIGHT) {
                    // Only type-4 annotations are drawn; the last position passed is getEnd() -
                    // 1, as in getLineEnd.
                    Highlight drawHighlight = new Highlight(annotations[i].getStart(), annotations[i].getEnd() - 1,
                            annotations[i].getColor());
                    textLine.addHighlight(drawHighlight);
                }
        }

        // Font Management and Appearance

        public void updatePage() {
            // Unlike setSize, this also re-reads the settings. It checks positionHistory for null
            // because textStyle is already set by then even when no book is loaded.
            navigator.waitForPrelayout();
            applyTextSettings();
            if (positionHistory == null || textStyle == null || contentReader == null || positionHistory.size() <= 0) {
                return;
            }
            navigator.applyLayoutState(positionHistory.peekPageNumber(), positionHistory.peek(),
                    positionHistory.peekOffset(), true);
            navigator.schedulePrelayout();
        }

        private void applyTextSettings() {
            // Justification is 4 for justified text and 1 otherwise; the font comes from the
            // settings' name, size and always-bold flag.
            int justification = settings.isDefaultJustified() ? 4 : 1;
            Font defaultFont;
            defaultFont = fontFactory.getFont(settings.getDefaultFontName(), settings.getDefaultFontSize(), settings
                    .isFontAlwaysBold(), false, false);

            textStyle = new TextStyle(new FontMetrics(defaultFont, settings.getDefaultTextColor(), 0x00ffffff),
                    (short) justification);
            xMargin = settings.getDefaultXMargin();
            yMargin = settings.getDefaultYMargin();
            backgroundColor = settings.getDefaultBGColor();
            searchResultColor = settings.getSearchResultBGColor();
            // The bounds use the stored page size, which is zero before setSize.
            typesetter.spacing.setBounds(xMargin, yMargin, pageWidth - xMargin, pageHeight - yMargin);
            typesetter.spacing.setRatio(settings.getDefaultLineSpacing());
            typesetter.setStyle(textStyle);
            // These two are static fields of TextStyle, so link underlining and the link colour
            // from getDefaultLinkColor change for every TextStyle, not only this manager's.
            TextStyle.forceUnderline = settings.areLinkUnderlined();
            TextStyle.fontColor = settings.getDefaultLinkColor();
            // The highlight padding follows the margins.
            if (currentPage != null) {
                currentPage.marginX = xMargin;
                currentPage.marginY = yMargin;
            }
            if (prelayoutPageBuffer != null) {
                prelayoutPageBuffer.marginX = xMargin;
                prelayoutPageBuffer.marginY = yMargin;
            }
        }

        // Paint Methods

        public void drawPage(Graphics graphics) {
            // Painting goes through the selection view, which draws the page it was last given by
            // setDocument.
            if (selectionManager != null) {
                selectionManager.paint(graphics, pageWidth, pageHeight, backgroundColor);
            }
        }

        public Font getDefaultFont() {
            // Needs textStyle, which exists only after applyTextSettings has run.
            return textStyle.getFont();
        }

        // Prelayout Methods

        public void enablePrelayouting(Utilities utilities) {
            // A page buffer for the background layout is made if a page exists, or an existing one
            // is resized; passing null stops new schedules, since the scheduling checks test
            // prelayoutUtilities.
            prelayoutUtilities = utilities;
            if (prelayoutPageBuffer == null && currentPage != null) {
                prelayoutPageBuffer = newPage();
            } else if (prelayoutPageBuffer != null) {
                prelayoutPageBuffer.reset(imageFactory, pageWidth, pageHeight);
            }
        }
    }

    /**
     * Annotation operations over the open book's store; new entries carry the serialized position
     * of the page on screen, which open later replays through restoreFromBytes.
     */
    public class Annotations extends AnnotationManager {

        private Annotations() {
        }

        // Annotation Methods

        public boolean addBookmark() {
            // The current excerpt becomes the name; an empty excerpt gives the page label, such as
            // "p.12" on page 12.
            String name = selectionManager.excerpt.getText();
            if (name.length() <= 0) {
                name = "p." + position.getCurrentPageNumber();
            }
            return addBookmark(name);
        }

        /**
         * A failed serialization still stores the bookmark, with null session data.
         */
        public boolean addBookmark(String title) {
            byte[] sessionState;
            try {
                sessionState = serializeAnnotations();
            } catch (java.io.IOException ioe) {
                sessionState = null;
            }
            pageAnnotationsCache = null;
            return annotationStore.addBookmark(position.getCurrentOffset(), position.getCurrentPageNumber(), title,
                    sessionState);
        }

        public boolean addNote(String content) {
            byte[] sessionState;
            try {
                sessionState = serializeAnnotations();
            } catch (java.io.IOException ioe) {
                sessionState = null;
            }
            String title = selectionManager.excerpt.getText();
            if (title.length() <= 0) {
                title = "p." + position.getCurrentPageNumber();
            }
            pageAnnotationsCache = null;
            // The note covers the whole page on screen, from its start offset to one before the
            // page end position.
            return annotationStore.addHighlight(position.getCurrentOffset(), currentPage.getPosition() - 1, position
                    .getCurrentPageNumber(), title, content, sessionState);
        }

        public boolean modifyTitle(AnnotationItem ai, String newTitle) {
            pageAnnotationsCache = null;
            return annotationStore.modifyTitle(ai, newTitle);
        }

        public boolean delete(AnnotationItem ai) {
            // Highlights are applied again after the delete, so a removed highlight leaves the
            // page at once.
            boolean deleteResult = annotationStore.delete(ai);
            pageAnnotationsCache = null;
            layout.applyPageAnnotations();
            return deleteResult;
        }

        public int getLineBegin(AnnotationItem ai) {
            // Looks up the line one position inside the annotation start; getLineEnd uses one
            // before its end, the same end-minus-one used when highlights are drawn.
            return selectionManager.navigator.lineAt(ai.getStart() + 1);
        }

        public int getLineEnd(AnnotationItem ai) {
            return selectionManager.navigator.lineAt(ai.getEnd() - 1);
        }

        public AnnotationItem[] getCurrentPageAnnotations() {
            if (annotationStore == null) {
                return null;
            }
            // The span from the page start (history top) to the page end is queried once and kept
            // until something clears the cache.
            if (pageAnnotationsCache == null) {
                pageAnnotationsCache = annotationStore.findItems(positionHistory.peekOffset(), currentPage
                        .getPosition());
            }
            return pageAnnotationsCache;
        }

        AnnotationItem[] getAnnotationsInRange(int begin, int end) {
            if (annotationStore == null) {
                return null;
            }
            return annotationStore.findItems(begin, end);
        }

        public void open(AnnotationItem item) {
            navigator.waitForPrelayout();
            // The record is replayed as a saved position, then pages are laid out forward, each
            // one counted, until the page end reaches the annotation start or the book ends.
            // Example: an annotation at 9000 and a restored page ending at 8200 lay out one more
            // page, and the loop stops if that page ends at 9400.
            navigator.restoreFromBytes(annotationStore.getRecord(item), item.getPosition(), item.getPageNumber());
            while (currentPage.getPosition() < item.getStart() && !currentPage.isComplete()) {
                currentPageNumber++;
                navigator.layoutNextPage();
            }
            navigator.schedulePrelayout();
        }

        public AnnotationItem[] getAll() {
            return annotationStore.getAll();
        }

        private byte[] serializeAnnotations() throws java.io.IOException {
            // Needs a non-empty positionHistory, since the top entry's reader state and page code
            // are written.
            byte[] inlineState = positionHistory.peekData();
            int inlineStateLength = inlineState.length;
            byte[] pageState = positionHistory.peek().serialize();
            int pageStateLength = pageState.length;

            // Twelve 4-byte ints form the 48-byte header. Example: 60 bytes of reader state and 40
            // of page code give 148 in all, and the length field stores 140, the bytes after the
            // first two ints.
            int totalLength = 6 * 8 + inlineStateLength + pageStateLength;

            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(6 * 8);
            java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
            dos.writeInt(MAGIC_HEADER);
            dos.writeInt(totalLength - 8);
            dos.writeInt(MAGIC_VERSION);
            dos.writeInt(1);
            dos.writeInt(0);
            dos.writeInt(MAGIC_SECTION);
            dos.writeInt(4);
            // The book stamp fills the 4-byte field that restoreFromBytes skips; the section entry
            // count is 0, and the later length field is 8, covering the -1 and 0 written after it.
            dos.writeInt(bookFile.header.getStamp());
            dos.writeInt(1);
            dos.writeInt(8);
            dos.writeInt(-1);
            dos.writeInt(0);
            byte[] session = baos.toByteArray();
            byte[] array = new byte[totalLength];
            // The header, the reader state and the page code are placed back to back in one array
            // of exactly totalLength bytes.
            System.arraycopy(session, 0, array, 0, 6 * 8);
            System.arraycopy(inlineState, 0, array, 6 * 8, inlineStateLength);
            System.arraycopy(pageState, 0, array, 6 * 8 + inlineStateLength, pageState.length);
            return array;
        }
    }

    /**
     * Starts text searches and shows found matches; it remembers the last query and where to
     * resume, so a repeated search moves past the last match shown.
     */
    public class Search {

        private Search() {
        }

        // Search Methods

        public static final int SEARCH_OPTION_FIRST = 0x00;

        public static final int SEARCH_OPTION_NEXT = 0x01;

        public static final int SEARCH_OPTION_PREVIOUS = 0x02;

        public static final int SEARCH_OPTION_LAST = 0x03;

        /**
         * The low three bits hold one of the four search directions, and the higher bits are
         * flags; example: SEARCH_OPTION_NEXT | SEARCH_MATCH_CASE is 0x09, whose masked option is
         * 1.
         */
        public static final int SEARCH_OPTION_MASK = 0x07;

        public static final int SEARCH_MATCH_CASE = 0x08;

        public static final int SEARCH_WHOLE_WORD = 0x10;

        public void asyncSearch(SearchEvents searchEvents, String query, int searchOptions) {
            int beginPosition;
            navigator.waitForPrelayout();
            // A null or empty query calls close(true) on the events object and starts nothing.
            if (query == null || query.length() <= 0) {
                searchEvents.close(true);
                return;
            }
            // Searches start at the page on screen.
            beginPosition = positionHistory.peekOffset();
            // For the same query with a remembered match, every direction raises the start to the
            // resume position if the page begins before it. Example: a page start of 3000 and a
            // match begun at 3050 give resume 3051, so the search starts at 3051. Option values 4
            // to 7 keep the page start.
            if (searchText.equals(query) && searchResumePosition >= 0) {
                int option = searchOptions & SEARCH_OPTION_MASK;
                if ((option == SEARCH_OPTION_NEXT || option == SEARCH_OPTION_FIRST)
                        && beginPosition < searchResumePosition) {
                    beginPosition = searchResumePosition;
                }
                if ((option == SEARCH_OPTION_PREVIOUS || option == SEARCH_OPTION_LAST)
                        && beginPosition < searchResumePosition) {
                    beginPosition = searchResumePosition;
                }
            }
            searchText = query;
            // The events object gets the whole text range, 0 to length minus 1, while the task
            // searches from beginPosition to the end.
            searchEvents.init(0, bookFile.header.getTextLength() - 1);
            SearchTask st = new SearchTask(bookFile);
            st.setViewManager(BookViewManager.this);
            st.startTextSearch(searchEvents, query, searchOptions, false, NONE, beginPosition, bookFile.header
                    .getTextLength() - 1);
        }

        void gotoFoundResult(int position, int beginTextPosition, int endTextPosition, boolean dontEstimate,
                boolean updateHistory) {
            Highlight searchResultHL = new Highlight(beginTextPosition, endTextPosition, searchResultColor);
            // A negative page position means there is nothing to show, and the call does nothing.
            if (position >= 0) {
                navigator.gotoOffset(position, dontEstimate, updateHistory);
                // The highlight and the resume position are set only after gotoOffset, because its
                // layout hands a new document to the selection view and resets
                // searchResumePosition to NONE.
                selectionManager.navigator.addHighlight(searchResultHL);
                // we don't want to search again the same text.
                searchResumePosition = beginTextPosition + 1;
                navigator.schedulePrelayout();
            }
        }

    }

    /**
     * Object selection on the shown page (links, external links, images, titles), delegated to the
     * selection view's line cursor; LINK, IMAGE and TITLE are the anchor types renderContent
     * pushes.
     */
    public class ObjectSelection {

        private ObjectSelection() {
        }

        // Selection Methods

        public static final int UNKNOW = -1;

        public static final int LINK = 0;

        public static final int EXTERNAL_LINK = 1;

        public static final int IMAGE = 5;

        public static final int TITLE = 6;

        // Preparation

        public boolean start() {
            return selectionManager.lineCursor.beginSelection();
        }

        public void stop() {
            selectionManager.lineCursor.endSelection();
        }

        // Traversal

        public boolean selectNext() {
            return selectionManager.lineCursor.move(true);
        }

        public boolean selectPrevious() {
            return selectionManager.lineCursor.move(false);
        }

        public int selectAt(int x, int y, boolean select) {
            // The code from the hit test is returned either way; with select true it is also
            // passed to selectObject as an index.
            int code = selectionManager.lineCursor.lookupAt(x, y);
            if (select) {
                selectObject(code);
            }
            return code;
        }

        // Activation

        public int getType() {
            return selectionManager.lineCursor.getType();
        }

        public boolean followSelectedLink() {
            // Only a LINK selection moves the view; its target offset is reached by estimate, and
            // the old page is saved for back.
            navigator.waitForPrelayout();
            if (selectionManager.lineCursor.getType() != LINK) {
                return false;
            }
            navigator.gotoOffset(selectionManager.lineCursor.getTarget(), false, true);
            navigator.schedulePrelayout();
            return true;
        }

        public String getExternalLinkAddress() {
            // Each of these getters returns null unless the selected object has the getter's own
            // type.
            if (selectionManager.lineCursor.getType() != EXTERNAL_LINK) {
                return null;
            }
            return selectionManager.lineCursor.getAddress();
        }

        public byte[] getSelectedImageData() {
            if (selectionManager.lineCursor.getType() != IMAGE) {
                return null;
            }
            return selectionManager.lineCursor.getImageData();
        }

        public String getTitle() {
            if (selectionManager.lineCursor.getType() != TITLE) {
                return null;
            }
            return selectionManager.lineCursor.getTitleText();
        }

        public LineMetrics[] getPositions() {
            return selectionManager.lineCursor.getPositions();
        }

        public boolean selectObject(int index) {
            return selectionManager.lineCursor.selectIndex(index);
        }
    }

    /**
     * Word and line selection on the shown page, delegated to the selection view's navigator, plus
     * dictionary lookup and highlights made from the selection.
     */
    public class WordSelection {

        private WordSelection() {
        }

        /**
         * Direction codes passed to selectNext and expand.
         */
        public static final int RIGHT = 0;

        public static final int DOWN = 1;

        public static final int LEFT = 2;

        public static final int UP = 3;

        // Selection Methods

        public boolean start() {
            return selectionManager.navigator.setActive(true);
        }

        public void stop() {
            selectionManager.navigator.setActive(false);
        }

        public void setSelectionColor(int color) {
            selectionManager.navigator.setColor(color);
        }

        public boolean selectNext(int direction) {
            return selectionManager.navigator.selectNext(direction);
        }

        public boolean expand(int direction) {
            return selectionManager.navigator.expand(direction);
        }

        public String getContent() {
            return selectionManager.navigator.getText();
        }

        public IndexItem[] lookup(BookManager bookManager, String word) throws NoDictionaryException {
            String lookupWord = word;
            // A null word means the selected text is looked up.
            if (lookupWord == null)
                lookupWord = selectionManager.navigator.getText();
            // Two dictionaries are tried only when both indexes are above -1 and they differ;
            // otherwise the default dictionary alone is used, and its exception propagates.
            if ((bookFile.header.primaryDictionary > -1) && (bookFile.header.secondaryDictionary > -1)
                    && (bookFile.header.primaryDictionary != bookFile.header.secondaryDictionary)) {
                NoDictionaryException ex = null;
                IndexItem[] indexItemsPri = null, indexItemsSec = null;
                try {
                    // A failure of the primary lookup is dropped; only the secondary's exception
                    // is kept for rethrowing.
                    indexItemsPri = bookManager.lookup(lookupWord, bookFile.header.primaryDictionary);
                } catch (NoDictionaryException err) {
                }
                try {
                    indexItemsSec = bookManager.lookup(lookupWord, bookFile.header.secondaryDictionary);
                } catch (NoDictionaryException err) {
                    ex = err;
                }
                if (indexItemsPri != null && indexItemsSec != null) {
                    // Primary results come first; example: 2 primary and 3 secondary items give 5,
                    // with the secondary ones at indexes 2 to 4.
                    IndexItem[] mergedIndexItems = new IndexItem[indexItemsPri.length + indexItemsSec.length];
                    for (int i = 0; i < indexItemsPri.length; i++) {
                        mergedIndexItems[i] = indexItemsPri[i];
                    }
                    for (int i = 0; i < indexItemsSec.length; i++) {
                        mergedIndexItems[indexItemsPri.length + i] = indexItemsSec[i];
                    }
                    return mergedIndexItems;
                } else if (indexItemsPri != null) {
                    return indexItemsPri;
                } else if (indexItemsSec != null) {
                    return indexItemsSec;
                }
                // This is reached only when neither lookup returned results; the secondary
                // lookup's exception is rethrown, if there was one.
                if (ex == null) {
                    return null;
                }
                throw ex;
            } else {
                return bookManager.lookup(lookupWord, bookFile.header.defaultDictionary);
            }
        }

        public boolean highlightSelection(int color) {
            byte[] sessionState;
            try {
                sessionState = annotations.serializeAnnotations();
            } catch (java.io.IOException ioe) {
                sessionState = null;
            }
            String title = selectionManager.navigator.getText();
            if (title.length() <= 0) {
                title = "p." + position.getCurrentPageNumber();
            }
            // The selection's start and end offsets become the highlight span, stored with the
            // page position and the serialized session so it can be opened later.
            boolean result = annotationStore.addAnnotation(selectionManager.navigator.getStartOffset(),
                    selectionManager.navigator.getEndOffset(), position.getCurrentOffset(), position
                            .getCurrentPageNumber(), title, sessionState, color);
            // Clearing the cache before applying again makes the new highlight show on the page at
            // once.
            pageAnnotationsCache = null;
            layout.applyPageAnnotations();
            return result;
        }

        public LineMetrics[] getLinePositions() {
            return selectionManager.navigator.getLinePositions();
        }

        public boolean selectLine(int line) {
            return selectionManager.navigator.selectLine(line);
        }

    }

    /**
     * Page and position queries over the open book; the estimated numbers come from the reader's
     * density model, the plain page number from navigation.
     */
    public class Position {

        private Position() {
        }

        // Page Information

        public int getCurrentPageNumber() {
            return currentPageNumber;
        }

        public int getCurrentEstimatedPageNumber() {
            // Estimates from the page start relative to the body start, so it can differ from
            // getCurrentPageNumber, which counts pages as they are turned.
            bookFile.setDensity(pageWidth, pageHeight, textStyle.getFont().getHeight());
            return bookFile.getPageCount(positionHistory.peekOffset() - pageOffset);
        }

        public int getLastPageNumber() {
            // The last page is the estimate at the end of the text.
            bookFile.setDensity(pageWidth, pageHeight, textStyle.getFont().getHeight());
            return bookFile.getPageCount(bookFile.header.getTextLength() - pageOffset);
        }

        /**
         * This is the reader's current text position, the value renderContent compares with
         * linksFrom.
         */
        public int getCurrentPosition() {
            return contentReader.getDepth();
        }

        private int getCurrentOffset() {
            // Start offset of the page on screen, taken from the top history entry; closeBook and
            // the annotation code read it.
            return positionHistory.peekOffset();
        }

    }
}

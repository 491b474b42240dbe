package com.ralvavex.common.library.reader;

/**
 * Manager of annotations (bookmarks, notes, highlights) for books.
 * 
 */
public abstract class AnnotationManager
{

    /**
     * Holds no state of its own. Concrete managers supply getAll, modifyTitle and delete, and
     * report failure of the last two by returning false.
     */
    protected AnnotationManager()
    {
    }

    /**
     * Obtain all annotations of all types associated with the invoking book
     * item.
     * 
     * @return the array of annotations
     */
    public abstract AnnotationItem[] getAll();

    /**
     * Modify the title for an existing annotation.
     * 
     * @param annotation reference to existing annotation object.
     * @param title new title for the annotation.
     * @return true if OK, false if some error occurred.
     */
    public abstract boolean modifyTitle( AnnotationItem annotation,
            String title );

    /**
     * Delete an existing annotation.
     * 
     * @param annotation reference to existing annotation object.
     * @return true if OK, false if some error occurred.
     */
    public abstract boolean delete( AnnotationItem annotation );

}

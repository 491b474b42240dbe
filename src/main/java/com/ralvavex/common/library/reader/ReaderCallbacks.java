/*
 * Declares what reader code asks of its host: the record factory, settings and value saving, title
 * and author display, refresh, save, closing, and annotation events.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;

public interface ReaderCallbacks {
	PDBFactory getFactory();

	int getIndex();
	
	void saveSetting(String name, int value);
	void saveValue(String name, int value);
	
	void clearState();
	
	void setTitle(String title);

	void setAuthor(String author);
	
	void refresh();

	BookViewSettings getSettings();

	void closeBook();

	void setBytes(byte[] bytes);
	
	void save();

	void update();
	
	void onAnnotationsLoaded(AnnotationManager manager, GuideItem[] guideItems);
	
	void onStop();

	void onAnnotationSelected(AnnotationItem item);
}

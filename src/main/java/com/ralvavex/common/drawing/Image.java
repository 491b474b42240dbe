package com.ralvavex.common.drawing;

/**
 * Implemented by the device interface classes.
 */
public interface Image
{
	int getHeight();

	int getWidth();

	/** Determine if Image is selectable.
	    @return if the Image is selectable or not */
	boolean isSelectable();
}

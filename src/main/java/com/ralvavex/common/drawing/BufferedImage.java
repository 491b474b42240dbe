package com.ralvavex.common.drawing;

/**
 * Implemented by the device interface classes.
 */
public interface BufferedImage
{
	Graphics getGraphics();

	/**
	 * Release the graphics context obtained by getGraphics().
	 */
	void disposeGraphics();
}

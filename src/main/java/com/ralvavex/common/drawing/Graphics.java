/*
 * Device drawing surface on which callers set a color and a font, then fill or invert rectangles
 * and draw text, images or buffered images.
 */
package com.ralvavex.common.drawing;

/**
 * Implemented by the device interface classes
 */
public interface Graphics
{
	void setColor(int rgb);

	void fillRect(int x, int y, int width, int height);

	void setFont(Font font);

	void drawText(
		char[] chars,
		int offset,
		int length,
		int x,
		int y,
		int width) throws IndexOutOfBoundsException;

	void invert(int x, int y, int width, int height);

	void drawImage(Image img, int x, int y);

	void drawBufferedImage(BufferedImage img);
}

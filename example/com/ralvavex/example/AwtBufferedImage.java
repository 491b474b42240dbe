/*
 * Wraps an RGB java.awt image as the library's offscreen buffer. Drawing needs getGraphics first
 * and disposeGraphics once drawing is done.
 */
package com.ralvavex.example;

import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Graphics;

import java.awt.Graphics2D;

/** An offscreen RGB image; `image` can be written with javax.imageio. */
public class AwtBufferedImage implements BufferedImage
{
	public final java.awt.image.BufferedImage image;

	private Graphics2D graphics;

	public AwtBufferedImage(int width, int height)
	{
		image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
	}

	public Graphics getGraphics()
	{
		// Each call makes a new context and replaces the kept one, so disposeGraphics releases
		// only the most recent.
		graphics = image.createGraphics();
		return new AwtGraphics(graphics);
	}

	public void disposeGraphics()
	{
		if (graphics != null)
		{
			graphics.dispose();
			graphics = null;
		}
	}
}

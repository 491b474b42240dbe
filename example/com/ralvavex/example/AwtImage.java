/*
 * Wraps a decoded java.awt image and reports its pixel size; the package-private constructor means
 * only package code, such as AwtImageFactory, creates one.
 */
package com.ralvavex.example;

import com.ralvavex.common.drawing.Image;

/** A decoded image; every image can be selected. */
public class AwtImage implements Image
{
	final java.awt.image.BufferedImage image;

	AwtImage(java.awt.image.BufferedImage image)
	{
		this.image = image;
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public boolean isSelectable()
	{
		return true;
	}
}

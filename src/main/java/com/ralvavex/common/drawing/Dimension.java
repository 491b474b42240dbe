package com.ralvavex.common.drawing;

/** A width and a height in pixels: an image's size, or the box it must fit in. */
public class Dimension
{
	public int width;

	public int height;

	public Dimension()
	{
	}

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

package com.ralvavex.example;

import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Dimension;
import com.ralvavex.common.drawing.Image;
import com.ralvavex.common.drawing.ImageFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Decodes with javax.imageio (BMP, GIF, JPEG, PNG) and scales down into the box. */
public class AwtImageFactory implements ImageFactory
{
	/** Null when the bytes do not decode or the box is empty. */
	public Image getImage(byte[] imageData, Dimension dim)
	{
		java.awt.image.BufferedImage image;
		try
		{
			image = ImageIO.read(new ByteArrayInputStream(imageData));
		}
		catch (IOException e)
		{
			return null;
		}
		if (image == null || dim.width <= 0 || dim.height <= 0)
		{
			return null;
		}
		int w = image.getWidth(), h = image.getHeight();
		if (w > dim.width || h > dim.height)
		{
			double scale = Math.min((double) dim.width / w, (double) dim.height / h);
			w = Math.max(1, (int) (w * scale));
			h = Math.max(1, (int) (h * scale));
			java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			image = scaled;
		}
		return new AwtImage(image);
	}

	/** Null (draw directly) for an empty size. */
	public BufferedImage getBufferedImage(int width, int height)
	{
		return width > 0 && height > 0 ? new AwtBufferedImage(width, height) : null;
	}
}

package com.ralvavex.example;

import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.drawing.Image;

import java.awt.Color;
import java.awt.Graphics2D;

/** Draws on a java.awt Graphics2D. */
public class AwtGraphics implements Graphics
{
	private final Graphics2D g;

	private AwtFont font;

	public AwtGraphics(Graphics2D g)
	{
		this.g = AwtFont.hints(g);
	}

	public void setColor(int rgb)
	{
		g.setColor(new Color(rgb & 0xFFFFFF));
	}

	public void fillRect(int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	public void setFont(Font font)
	{
		this.font = (AwtFont) font;
		g.setFont(this.font.awt);
	}

	/** y is the top of the text box; width (the last argument) is the run's width, for the underline. */
	public void drawText(char[] chars, int offset, int length, int x, int y, int width)
	{
		int baseline = y + font.getBaselinePosition();
		g.drawChars(chars, offset, length, x, baseline);
		if (font.isUnderlined())
		{
			g.fillRect(x, baseline + 1, width, Math.max(1, font.getSize() / 16));
		}
	}

	/** White in XOR mode with black inverts whatever the current colour is. */
	public void invert(int x, int y, int width, int height)
	{
		Color color = g.getColor();
		g.setColor(Color.WHITE);
		g.setXORMode(Color.BLACK);
		g.fillRect(x, y, width, height);
		g.setPaintMode();
		g.setColor(color);
	}

	public void drawImage(Image img, int x, int y)
	{
		g.drawImage(((AwtImage) img).image, x, y, null);
	}

	public void drawBufferedImage(BufferedImage img)
	{
		g.drawImage(((AwtBufferedImage) img).image, 0, 0, null);
	}
}

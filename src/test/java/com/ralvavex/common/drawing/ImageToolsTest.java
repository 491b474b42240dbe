/*
 * Checks that ImageTools finds the format and size of BMP, GIF and JPEG data from its headers. It
 * also checks that BMP pixels are read as ARGB: scaled down to a box, with the box set to the size
 * used. bmp builds a BMP header by hand with a three-colour palette, so each palette index in the
 * pixel data maps to a known colour.
 */
package com.ralvavex.common.drawing;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImageToolsTest
{
	/**
	 * The colours are fully opaque, as in the expected ARGB output.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	/** A BMP with a 3-colour palette (red, green, blue) and the given pixel data. */
	static byte[] bmp(int width, int height, int bits, int compression, byte[] pixels)
	{
		// The buffer holds a 54-byte header, then 12 bytes for three 4-byte palette entries, then
		// the pixels, which start at byte 66.
		byte[] data = new byte[54 + 12 + pixels.length];
		data[0] = 'B';
		data[1] = 'M';
		le(data, 10, 54 + 12);
		le(data, 14, 40);
		le(data, 18, width);
		le(data, 22, height);
		data[26] = 1;
		data[28] = (byte) bits;
		le(data, 30, compression);
		le(data, 46, 3);
		// BMP palette entries are blue, green, red, reserved, so the little-endian 0xFF0000 gives
		// the bytes 00 00 FF 00: index 0 is red, 1 green and 2 blue.
		le(data, 54, 0xFF0000);
		le(data, 58, 0x00FF00);
		le(data, 62, 0x0000FF);
		System.arraycopy(pixels, 0, data, 66, pixels.length);
		return data;
	}

	static void le(byte[] data, int at, int value)
	{
		for (int i = 0; i < 4; i++)
		{
			data[at + i] = (byte) (value >> (8 * i));
		}
	}

	@Test
	public void formatAndSizeOfBmpGifAndJpeg()
	{
		Dimension size = new Dimension();
		assertEquals(ImageTools.BMP_FORMAT, ImageTools.getImageInfo(bmp(300, 20, 8, 0, new byte[0]), size));
		assertEquals(300, size.width);
		assertEquals(20, size.height);

		// GIF stores the width and height little-endian after the six-byte signature: 0x40 0x01 is
		// 320 and 0x10 0x00 is 16.
		byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 0x40, 0x01, 0x10, 0, 0, 0};
		assertEquals(ImageTools.GIF_FORMAT, ImageTools.getImageInfo(gif, size));
		assertEquals(320, size.width);
		assertEquals(16, size.height);

		// The size is found by skipping the APP0 segment (length 16) and the DQT segment (length
		// 4) to the FFC0 frame. That frame gives the height 0x01E0 = 480, then the width 0x0280 =
		// 640.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
			(byte) 0xFF, (byte) 0xDB, 0, 4, 1, 2,
			(byte) 0xFF, (byte) 0xC0, 0, 17, 8, 0x01, (byte) 0xE0, 0x02, (byte) 0x80, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		assertEquals(ImageTools.JPG_FORMAT, ImageTools.getImageInfo(jpeg, size));
		assertEquals(640, size.width);
		assertEquals(480, size.height);

		assertEquals(ImageTools.UNKNOW_FORMAT, ImageTools.getImageInfo(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, size));
		assertEquals(0, size.width);
		size.width = 5;
		// A JPEG signature with no segments is unknown, and the width set before the call is reset
		// to 0.
		assertEquals(ImageTools.UNKNOW_FORMAT, ImageTools.getImageInfo(new byte[] {(byte) 0xFF, (byte) 0xD8}, size));
		assertEquals(0, size.width);
		assertEquals(ImageTools.UNKNOW_FORMAT, ImageTools.getImageInfo(new byte[0], size));
	}

	@Test
	public void bmpScaledToArgb()
	{
		// 8 bits, 4 x 2, rows bottom-up and padded to 4 bytes: bottom 0 1 2 0, top 2 2 1 1
		byte[] pixels = {0, 1, 2, 0, 2, 2, 1, 1};
		// A 4x2 image in a 2x2 box is halved to keep its shape, so the box becomes 2x1. The
		// expected pixels are 0 and 2 of the first stored row.
		Dimension box = new Dimension(2, 2);
		int[] argb = ImageTools.getARGBfromBMP(bmp(4, 2, 8, 0, pixels), box);
		assertEquals(2, box.width);
		assertEquals(1, box.height);
		assertArrayEquals(new int[] {RED, BLUE}, argb);

		// 4 bits, 3 x 2: bottom 0 1 2, top 2 1 0
		box = new Dimension(10, 10);
		// Each byte holds two 4-bit indices, high nibble first, and rows are padded to 4 bytes.
		// The output is unscaled and top row first: 2 1 0, then 0 1 2.
		argb = ImageTools.getARGBfromBMP(bmp(3, 2, 4, 0, new byte[] {0x01, 0x20, 0, 0, 0x21, 0x00, 0, 0}), box);
		assertEquals(3, box.width);
		assertArrayEquals(new int[] {BLUE, GREEN, RED, RED, GREEN, BLUE}, argb);
	}

	@Test
	public void rle8EndingWithoutEndOfLineKeepsItsTopRow()
	{
		// bottom row: two pixels of colour 1, end of line; top row: two of colour 2, end of bitmap
		byte[] rle = {2, 1, 0, 0, 2, 2, 0, 1};
		Dimension box = new Dimension(2, 2);
		int[] argb = ImageTools.getARGBfromBMP(bmp(2, 2, 8, 1, rle), box);
		assertArrayEquals(new int[] {BLUE, BLUE, GREEN, GREEN}, argb);
	}

	@Test
	public void rle8ScaledByThreeTakesEveryThirdRow()
	{
		// 1 x 7, rows bottom-up of colours 0 0 0 1 1 1 2: every third row from the top, 2 1 0
		byte[] rle = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 2, 0, 1};
		Dimension box = new Dimension(1, 3);
		int[] argb = ImageTools.getARGBfromBMP(bmp(1, 7, 8, 1, rle), box);
		assertEquals(3, box.height);
		assertArrayEquals(new int[] {BLUE, GREEN, RED}, argb);
	}
}

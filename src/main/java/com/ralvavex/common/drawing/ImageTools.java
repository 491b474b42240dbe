package com.ralvavex.common.drawing;

import com.ralvavex.common.library.reader.decode.EndianReader;

/**
 * Tools to inspect and decode image data.
 */
public class ImageTools
{
	/* Image format */
	public static final int BMP_FORMAT = 1;
	public static final int GIF_FORMAT = 2;
	public static final int JPG_FORMAT = 3;
	public static final int UNKNOW_FORMAT = 99;

	/** Marker definition for JPEG baseline DCT encoding.*/
	private static final byte MARKER_SOI     = -40; // 0xFFD8
	private static final byte MARKER_PREFIX  = -1;  // 0xFF
	private static final byte MARKER_APP0    = -32; // 0xFFE0
	private static final byte MARKER_SOF0    = -64; // 0xFFC0
	private static final byte MARKER_SOF1    = -63; // 0xFFC1
	private static final byte MARKER_SOF2    = -62; // 0xFFC2
	private static final byte MARKER_SOF3    = -61; // 0xFFC3
	private static final byte MARKER_SOF5    = -59; // 0xFFC5
	private static final byte MARKER_SOF6    = -58; // 0xFFC6
	private static final byte MARKER_SOF7    = -57; // 0xFFC7
	private static final byte MARKER_SOF9    = -55; // 0xFFC9
	private static final byte MARKER_SOF10   = -54; // 0xFFCA
	private static final byte MARKER_SOF11   = -53; // 0xFFCB
	private static final byte MARKER_SOF13   = -51; // 0xFFCD
	private static final byte MARKER_SOF14   = -50; // 0xFFCE
	private static final byte MARKER_SOF15   = -49; // 0xFFCF
	private static final byte MARKER_SOS     = -38; // 0xFFDA
	/** Defines for the scan state.*/
	private static final int SCANNING      = 0;
	private static final int SCAN_DONE     = 1;
	private static final int SCAN_STATE_2  = 2;

    private ImageTools() { /* No instance needed */ }

	/**
	 * Determine an image format and read its dimensions into the given size.
	 */
	public static int getImageInfo(byte[] input, Dimension size)
	{
		EndianReader in;
        int ret = UNKNOW_FORMAT;

		// The signature tests below read up to 10 bytes (JPEG's "JFIF" ends at byte 9).
		if (input == null || input.length < 10)
		{
			size.width  = 0;
			size.height = 0;
			return ret;
		}
		if (input[0] == 'G' && input [1] == 'I' && input[2] == 'F')
		{
			// This is GIF image (Intel endian)
			ret = GIF_FORMAT;
			in = new EndianReader(input, false);

			try
			{
				// 6 = size of 'GIF89a' or 'GIF87a'
				in.skip(6);
				size.width = in.readShort();
				size.height = in.readShort();
			}
			catch(Exception ex)
			{
				size.width  = 0;
				size.height = 0;
			}
		}
		else if(input[0] == 'B' && input[1] == 'M')
		{
			// This is BMP image (Intel endian)
			ret = BMP_FORMAT;
			in = new EndianReader(input, false);

			try
			{
				// Skip the signature, the file size and the reserved fields (10 bytes)
				in.skip(10);
				in.readInt(); // Pixel data offset

				// Skip the header size (4 bytes)
				in.skip(4);
				// Image width in pixel (4bytes)
				size.width = in.readInt();
				// Image height in pixel (4bytes)
				size.height = in.readInt();
			}
			catch(Exception ex)
			{
				size.width  = 0;
				size.height = 0;
			}
		}
		else if (input[0]== MARKER_PREFIX && input[1]== MARKER_SOI &&
				 input[2]== MARKER_PREFIX && input[3]== MARKER_APP0 &&
				 input[6]=='J' && input[7]=='F' &&
				 input[8]=='I' && input[9]=='F')
		{
			// This is JPEG image (Big endian)
			ret = JPG_FORMAT;
			in = new EndianReader(input , true);
			try
			{
				// 10 = length of the header block
				in.skip(10);

				int scanningState = SCANNING;
				byte ch = 0;

				while (scanningState == SCANNING)
				{
					/* Discard bytes until we encounter a marker. */
					while (ch != MARKER_PREFIX)
					{
						ch = in.readByte();
					}

					/* Check the marker type. */
					ch = in.readByte();
					switch (ch)
					{
					case MARKER_SOF0:
					case MARKER_SOF1:
					case MARKER_SOF2:
					{
                        /* Frame parameters header. */
						/* Skip the length of the header and the data encoding precision.*/
                        in.skip(3);
						size.height = in.readShort() & 0xFFFF;
						size.width = in.readShort() & 0xFFFF;
						scanningState = SCAN_DONE;
						continue;
					}
					case MARKER_SOF3:
					case MARKER_SOF5:
					case MARKER_SOF6:
					case MARKER_SOF7:
					case MARKER_SOF9:
					case MARKER_SOF10:
					case MARKER_SOF11:
					case MARKER_SOF13:
					case MARKER_SOF14:
					case MARKER_SOF15:
					case MARKER_SOS:
					{
						/* This kind of jpeg isn't supported.*/
						size.width  = 0;
						size.height = 0;
						scanningState = SCAN_DONE;
						break;
					}
					default:
						break;
					}
					if ((ch & 0xFF) > 0xBF && (ch & 0xFF)<0xFF)
					{
						/* Minus 2, because the length includes
						 * the word bytes used to specify it.*/
						int skipSize = in.readShort() & 0xFFFF;
						in.skip(skipSize - 2);
					}
				}
			}
			catch(Exception ex)
			{
				size.width  = 0;
				size.height = 0;
			}
		}
		else
		{
			size.width  = 0;
			size.height = 0;
		}
		return ret;
	}


	/**
	 * This function creates a scaled ARGB array from BMP data; the given size
	 * is updated to the scaled size.
	 */
	public static int[] getARGBfromBMP(byte[] lpBI, Dimension size)
	{
		int imageWidth;   /* original width */
		int imageHeight;  /* original height */
		int adjWidth;     /* row length in bytes, aligned on 4 bytes */
		int zoom;
		int colorNo;
		int i,j,k;        /* indices */
		int x;            /* position in the current line */
		int y;            /* current line */
		int count;        /* run length */
		int[] pixelBuff;
		int[] colorTab;
		int[] line;
		int ptr;          /* read position */
		int cp, cp1, cp2;
		int bitspp;
		int bitmapPtr;
		int compression;  /* compression mode */
		int transparent;

		if (lpBI == null || lpBI.length < 54)
		{
			return null;
		}

		/* bitmap header */
		bitmapPtr  = EndianReader.readIntAt(lpBI, 10, false);
		imageWidth  = EndianReader.readIntAt(lpBI, 18, false);
		imageHeight = EndianReader.readIntAt(lpBI, 22, false);
		transparent = EndianReader.readShortAt(lpBI, 26);
		bitspp      = EndianReader.readShortAt(lpBI, 28);
		compression = EndianReader.readIntAt(lpBI, 30, false);
		colorNo     = EndianReader.readIntAt(lpBI, 46, false);

		if (imageWidth <= 0 || imageHeight <= 0 || bitmapPtr < 0 || bitmapPtr > lpBI.length)
		{
			return null;
		}

		/* adjust to desired size */
		int zoomHeight, zoomWidth;
		zoomHeight = (imageHeight - 1) / (size.height);
		zoomWidth = (imageWidth - 1) / (size.width);
		if (zoomHeight >= 0 && zoomWidth >= 0)
		{
			if (zoomHeight < zoomWidth)
				zoom = zoomWidth + 1;
			else
				zoom = zoomHeight + 1;
		}
		else
		{
			zoom = 1;
		}
		size.width  = (imageWidth-1)/zoom +1;
		size.height = (imageHeight-1)/zoom +1;

		if (transparent >= 2)
		{
			transparent -= 2;
		}
		else
		{
			transparent = -1;
		}

		if(colorNo == 0 && bitspp <= 8)
		{
			colorNo = 1<<bitspp;
		}

		if (colorNo < 0 || colorNo > (lpBI.length - 54) >> 2)
		{
			return null;
		}

		/* the table covers every index a pixel byte can hold */
		colorTab = new int[colorNo > 256 ? colorNo : 256];
		if(colorNo > 0)
		{
			for(i=0; i < colorNo; i++)
			{
				int c = EndianReader.readIntAt(lpBI, 54+(i<<2), false) & 0xffffff;
				if (i == transparent) {
					colorTab[i] = 0;
				} else {
					colorTab[i] = c - 0x1000000;  // 0xff000000 (alpha = 0xff)
				}
			}
		}

		if (compression == 0) /* Uncompressed */
		{
			if (bitspp == 8) /* Uncompressed 8 bit */
			{
				if (bitmapPtr + (((long) imageWidth + 3) & ~3L) * imageHeight > lpBI.length)
				{
					return null;
				}
				pixelBuff = new int[size.width*size.height];
				adjWidth = (imageWidth + 3) & ~3;
				for(i=0; i < size.height; i++)
				{
					ptr = bitmapPtr + adjWidth * (size.height - 1 - i)*zoom;
					for (j=0; j < size.width; j++)
					{
						pixelBuff[j+i*(size.width)] = colorTab[lpBI[ptr] & 0xff];
						ptr += zoom;
					}
				}
				return pixelBuff;
			}

			if (bitspp == 4) /* Uncompressed 4 bit */
			{
				if (bitmapPtr + ((((long) imageWidth + 7) >> 1) & ~3L) * imageHeight > lpBI.length)
				{
					return null;
				}
				pixelBuff = new int[size.width*size.height];
				adjWidth = imageWidth + 7 >> 1 & ~3;
				int len = imageWidth >> 1;
				line = new int[imageWidth];
				for (j=0; j< size.height; j++)
				{
					ptr = bitmapPtr + adjWidth * (size.height -1 -j)*zoom;

					for (i=0; i< len; i++)
					{
						cp = lpBI[ptr++] &0xFF;
						line[i<<1] = colorTab[cp >> 4];
						line[(i<<1)+1] = colorTab[cp & 0xF];
					}
					if ((imageWidth & 1) != 0)
					{
						line[imageWidth-1] = colorTab[(lpBI[ptr] & 0xFF) >> 4];
					}
					for (k=0; k< size.width; k++)
					{
						pixelBuff[k + j*size.width] = line[k*zoom];
					}
					ptr += (adjWidth - len);
				}
				return pixelBuff;
			}
		}
		else if (compression == 2 || compression == 1) /* RLE4 or RLE8 */
		{
			pixelBuff = new int[size.width*size.height];
			line = new int[imageWidth];
			x = 0;
			y = imageHeight - 1;
			ptr = bitmapPtr;
			for(;;)
			{
				if (ptr + 1 >= lpBI.length) return pixelBuff;
				if (lpBI[ptr] == 0) /* escape code */
				{
					ptr++;
					if (lpBI[ptr] == 0) /* end of line */
					{
						if (y % zoom == 0)
						{
							j = y/zoom;
							for (i=0; i < size.width; i++)
							{
								pixelBuff[i+j*size.width] = line[i*zoom];
							}
						}
						ptr++;
						x = 0;
						if (--y < 0) return pixelBuff;
					}
					else if (lpBI[ptr] == 1) /* end of bitmap */
					{
						/* the last row may end without an end of line */
						if (x > 0 && y % zoom == 0)
						{
							j = y/zoom;
							for (i=0; i < size.width; i++)
							{
								pixelBuff[i+j*size.width] = line[i*zoom];
							}
						}
						return pixelBuff;
					}
					else if (lpBI[ptr] == 2) /* delta */
					{
						if (ptr + 2 >= lpBI.length) return pixelBuff;
						ptr++;
						int xx = lpBI[ptr++] & 0xff;
						int yy = lpBI[ptr++] & 0xff;
						if (yy < 0) yy = 0;

						/* foward with other lines */
						while (yy > 0)
						{
							if (y % zoom == 0)
							{
								j = y/zoom;
								for (i=0; i < size.width; i++)
								{
									pixelBuff[i+j*size.width] = line[i*zoom];
									line[i*zoom] = 0;  /* reset*/
								}
							}
							y--;
							yy--;
							if (y < 0) return pixelBuff;
						}
						/* foward in the same line*/
						x += xx;
					}
					else /* absolute mode */
					{
						count = lpBI[ptr++] & 0xff;
						if (ptr + (compression == 1 ? count : (count + 1) >> 1) > lpBI.length)
						{
							return pixelBuff;
						}
						if (compression == 1)
						{
							while (count > 0)
							{
								cp = lpBI[ptr++] & 0xff;
								if (x < imageWidth) line[x++] = colorTab[cp];
								count--;
							}
						}
						else
						{
							while (count > 1)
							{
								cp = lpBI[ptr++] & 0xff;
								if (x < imageWidth) line[x++] = colorTab[cp >> 4];
								if (x < imageWidth) line[x++] = colorTab[cp & 0x0F];
								count -= 2;
							}
							if (count == 1 && x < imageWidth)
							{
								line[x++] = colorTab[(lpBI[ptr++] & 0xff)>>4];
							}
						}
						if ((ptr & 1) != 0)  /* word align */
							ptr++;
					}
				}
				else /* encoding run length */
				{
					count = lpBI[ptr++] & 0xff;
					if (compression == 1)
					{
						cp = colorTab[lpBI[ptr++] & 0xff];

						while (count > 0)
						{
							if (x < imageWidth) line[x++] = cp;
							count--;
						}
					}
					else
					{
						cp = lpBI[ptr++] & 0xff;
						cp1 = colorTab[cp >> 4];
						cp2 = colorTab[cp & 0x0F];
						while (count > 1)
						{
							if (x < imageWidth) line[x++] = cp1;
							if (x < imageWidth) line[x++] = cp2;
							count -= 2;
						}
						if (count == 1 && x < imageWidth)
						{
							line[x++] = cp1;
						}
					}
				}
			}
		}

		return null;
	} /* getARGBfromBMP */
}

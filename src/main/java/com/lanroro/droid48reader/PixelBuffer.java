package com.lanroro.droid48reader;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A bitmap of two-state pixels drawn in the colors that were current when the buffer was created.
 */
public class PixelBuffer {
	/**
	 * Changing these affects only buffers created afterwards.
	 */
	static private int defaultOffColor = Color.WHITE;
	static private int defaultOnColor = Color.BLACK;

	public enum PixelState { OFF, ON };

	private final Bitmap bitmap;
	private final int offColor;
	private final int onColor;

	/************************************************************\
	 * PixelBuffer() Constructor
	 * 
	 * Private constructor to create a bitmap buffer.
	\************************************************************/
	private PixelBuffer(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		offColor = defaultOffColor;
		onColor = defaultOnColor;
	}

	/************************************************************\
	 * create()
	 * 
	 * Factory behavior
	\************************************************************/
	static public PixelBuffer create(int width, int height) {
		// Create new bitmaps based on app memory statistics.

		long pixels = (long) width * height;
		// Limits are in pixels and depend on the heap. For example, a 24 MiB heap gives maxSize 24
		// and a limit of 1024*1024 pixels. Under 20 MiB the limit is 256*1024 pixels, and at 32
		// MiB or more there is no limit.
		long maxMemory = Runtime.getRuntime().maxMemory();
		long limit = 1024 * 1024;

		long maxSize = maxMemory / (1024 * 1024);

		if (maxSize < 20) {
			limit = 256 * 1024; // 0.25M
		}
		else if (maxSize >= 32) {
			limit = Long.MAX_VALUE; // No limit, since max memory is really large.
		}

		PixelBuffer buffer = null;
		if (pixels <= limit) {
			buffer = new PixelBuffer(width, height);
		}

		// Returns null when the image is over the limit, so callers must check.
		return buffer;
	}

	/************************************************************\
	 * colorOf()
	 * 
	 * Maps a pixel state to this buffer's color
	\************************************************************/
	private int colorOf(PixelState pixelState) {
		return pixelState == PixelState.ON ? onColor : offColor;
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	/************************************************************\
	 * setDefaultColors()
	 * 
	 * Set the colors for subsequently created buffers
	\************************************************************/
	static void setDefaultColors(int offColor, int onColor) {
		defaultOffColor = offColor;
		defaultOnColor = onColor;
	}

	public void setDensity(int density) {
		bitmap.setDensity(density);
	}

	/************************************************************\
	 * setPixel()
	 * 
	 * Update/Set a pixel's color value
	\************************************************************/
	public void setPixel(int x, int y, PixelState pixelState) {
		// Coordinates outside the bitmap make Bitmap.setPixel throw.
		bitmap.setPixel(x, y, colorOf(pixelState));
	}

	/**
	 * Fills the whole bitmap with the color for the given state.
	 */
	public void clear(PixelState pixelState) {
		bitmap.eraseColor(colorOf(pixelState));
	}
}

/*
 * Decodes a graphic object's header, checks that its pixel rows fit, and later turns those rows
 * into a PixelBuffer on demand. The constructor only records the dimensions and where the rows
 * begin. getPixelBuffer rereads the same data from that position on every call, so it depends on
 * the constructor having passed all its checks.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.PixelBuffer;
import com.lanroro.droid48reader.R;

/**
 * Graphic object: a size field, the height and the width, then the pixel rows. Each row takes a
 * whole number of bytes, and the low bit of each nibble is the leftmost of its four pixels.
 */
public class GraphicObject extends DataObject {
	private int height;
	private int width;
	// Nibble position of the first row; -1 while the rows could not be checked.
	private int pixelStart = -1;

	public GraphicObject(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameGraphic), p, s, d, o, l);
		size = 11;
		hasContents = false;

		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(11038, ObjectTypes.getString(R.string.TypeNameGraphic), true);

			// The size field counts itself, the two dimensions and the rows.
			int p1 = r.readTag(true);
			r.checkLength(p1 - 5, ObjectTypes.getString(R.string.TypeNameGraphic));
			r.setLimit(p1 + 5);
			length = p1 + 5;

			height = r.readTag(true);
			width = r.readTag(true);
			r.checkLength(height * rowNibbles(), ObjectTypes.getString(R.string.TypeNameGraphic));
			// This is set last, so any failed check leaves -1 and getPixelBuffer then returns
			// null.
			pixelStart = r.getPosition();

		} catch (IllegalAccessException | ObjectException e) {
			log("Graphic", e.getMessage());
		}
	}

	/**
	 * Nibbles per row, rounded up to whole bytes: width 3 gives 2, and width 9 gives 4.
	 */
	private int rowNibbles() {
		return (width + 7) / 8 * 2;
	}

	/**
	 * Draws the rows in the colors current at the call. Null when the rows could not be read or
	 * PixelBuffer.create refuses the size.
	 */
	public PixelBuffer getPixelBuffer() {
		if (pixelStart < 0 || width <= 0 || height <= 0) {
			return null;
		}
		PixelBuffer buffer = PixelBuffer.create(width, height);
		if (buffer == null) {
			return null;
		}
		int row = rowNibbles();
		try {
			ObjectReader r = new ObjectReader(this, source, data, pixelStart, height * row);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < row * 4; x += 4) {
					byte nibble = r.readByte(true);
					// Bit 0 is the leftmost of the nibble's four pixels, and bits past the width
					// are skipped. With width 3, a row stored as nibbles 5 and 0 turns pixels 0
					// and 2 on, and the second nibble is never drawn.
					for (int bit = 0; bit < 4 && x + bit < width; bit++) {
						buffer.setPixel(x + bit, y, ((nibble >> bit) & 1) != 0 ? PixelBuffer.PixelState.ON : PixelBuffer.PixelState.OFF);
					}
				}
			}
		} catch (IllegalAccessException e) {
			log("Graphic", e.getMessage());
		}
		return buffer;
	}
}

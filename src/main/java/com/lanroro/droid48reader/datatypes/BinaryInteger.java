/*
 * Decodes a binary integer. The length tag gives the digit count and the digits' start position is
 * remembered. formatHex then renders the digits as a hex string, which also becomes the object's
 * name.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class BinaryInteger extends DataObject {
	protected int digitCount;
	protected int digitOffset;
	
	public BinaryInteger(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameBinaryInteger), p, s, d, o, l);
		digitCount = 0;
		digitOffset = 0;
		size = 10;

		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(10830, ObjectTypes.getString(R.string.TypeNameBinaryInteger), true);

			int p1 = r.readTag(true);
			// For p1 = 10, five digits are formatted and the object spans 15 nibbles.
			digitCount = p1 - 5;
			r.checkLength(digitCount, ObjectTypes.getString(R.string.TypeNameBinaryInteger));

			// This must be set before formatHex runs, because formatHex returns early while it is
			// still 0.
			digitOffset = r.getPosition();
			
			formatHex();

			name = contentsText;
			length = p1 + 5;
			isTextValid = true;

		} catch (IllegalAccessException | ObjectException e) {
			log("BinaryInteger", e.getMessage());
		}
	}

	private void formatHex() {
		// A digitOffset of 0 means the digits were never located, so no text is produced.
		if (digitOffset == 0) {
			return;
		}
		try {
			StringBuilder r = new StringBuilder();
			boolean start = false;

			// nibbles from most to least significant, leading zeros skipped
			for (int p = (digitOffset + digitCount - 1); p >= digitOffset; p--) {
				int b = source.readByteAt(data, p);
				if (b == 0) {
					if (start) {
						r.appendCodePoint('0');
					}
				} else if (b >= 1 && b <= 9) {
					r.appendCodePoint((char) (b + '0'));
					start = true;
				} else {
					r.appendCodePoint((char) (b - 10 + 'A'));
					start = true;
				}
			}
			// An all-zero value still prints as #0h.
			if (r.length() == 0) {
				r.appendCodePoint('0');
			}
			r.insert(0, "#");
			r.append("h");
			contentsText = r.toString();
		} catch (IllegalAccessException e) {
		}
	}
}

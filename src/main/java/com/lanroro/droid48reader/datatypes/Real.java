/*
 * Decodes a real number. The exponent, a mantissa built from three reads and the sign are passed
 * to TextFormat.formatBcd with a period as the separator, and the result becomes both the text and
 * the name.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class Real extends DataObject {
	protected byte sign;
	protected long mantissa;
	protected int exponent;

	public Real(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameReal), p, s, d, o, l);
		sign = 0;
		mantissa = 0;
		exponent = 0;
		size = 0;

		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(10547, ObjectTypes.getString(R.string.TypeNameReal), true);

			exponent = r.readNibbleShort(true);
			mantissa = r.readInt(true);
			// Each later read is shifted 16 bits higher, so the first read holds the lowest part
			// of the mantissa.
			mantissa += ((long) r.readInt(true) << 16);
			mantissa += ((long) r.readInt(true) << 32);
			sign = r.readByte(true);
			length -= r.remaining();

			contentsText = TextFormat.formatBcd(sign, mantissa, exponent, ".");
			name = contentsText;
			isTextValid = true;

		} catch (IllegalAccessException | ObjectException e) {
			log("Real", e.getMessage());
		}
	}
}

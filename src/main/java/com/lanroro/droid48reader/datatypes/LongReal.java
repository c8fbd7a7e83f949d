/*
 * Recognises a long real by its prolog and skips its 21 body nibbles without decoding them, so
 * that length covers exactly the consumed nibbles.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class LongReal extends DataObject {
	public LongReal(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameLongReal), p, s, d, o, l);
		size = 21;
		hasContents = false;
		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(10581, ObjectTypes.getString(R.string.TypeNameLongReal), true);

			r.skip(21);
			
			length -= r.remaining();

		} catch (IllegalAccessException | ObjectException e) {
			log("RealLong", e.getMessage());
		}
	}
}

/*
 * Handles a reserved object type that is always marked invalid. After its prolog only the length
 * tag is read and checked, so the object spans p1 + 5 nibbles and its body stays undecoded.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class Reserved2 extends DataObject {
	public Reserved2(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameReserved2), p, s, d, o, l);
		valid = false;
		size = 27;
		hasContents = false;
		
		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(11212, ObjectTypes.getString(R.string.TypeNameReserved2), true);

			int p1 = r.readTag(true);
			r.checkLength(p1 - 5, ObjectTypes.getString(R.string.TypeNameReserved2));
			length = p1 + 5;

		} catch (IllegalAccessException | ObjectException e) {
			log("Reserved 2", e.getMessage());
		}
	}

}

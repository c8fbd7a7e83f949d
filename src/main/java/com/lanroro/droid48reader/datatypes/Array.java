/*
 * Decodes an array object header. After the prolog it reads a length tag and bounds the reader to
 * the object. It then keeps the element type code so that getSize can report a size from it.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class Array extends DataObject {
	private int elementCode; // prolog of the element type

	public Array(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameArray), p, s, d, o, l);
		hasContents = false;
		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(10728, ObjectTypes.getString(R.string.TypeNameArray), true);

			int p1 = r.readTag(true);

			r.checkLength(p1 - 5, ObjectTypes.getString(R.string.TypeNameArray));
			r.setLimit(p1 + 5);

			elementCode = r.readTag(true);
			r.readTag(true);
			
			length = p1 + 5;

		} catch (IllegalAccessException | ObjectException e) {
			log("Array", e.getMessage());
		}
	}
	
	@Override
	public int getSize() {
		// 10547 is the same prolog that Real expects. An unmatched code yields -1, and so does 0,
		// which is what elementCode holds when decoding stopped before it was read.
		if (elementCode == 10547) {
			return 3;
		}
		if (elementCode == 10615) {
			return 4;
		}
		return -1;
	}
}

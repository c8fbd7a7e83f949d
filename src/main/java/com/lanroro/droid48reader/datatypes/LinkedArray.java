/*
 * Checks the framing of a linked array: the prolog, then a length tag that bounds the reader, then
 * two tags that are read and discarded. Its length is p1 + 5, as in Array.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class LinkedArray extends DataObject {
	public LinkedArray(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameLinkedArray), p, s, d, o, l);
		size = 23;
		hasContents = false;
		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(10762, ObjectTypes.getString(R.string.TypeNameLinkedArray), true);

			int p1 = r.readTag(true);
			r.checkLength(p1 - 5, ObjectTypes.getString(R.string.TypeNameLinkedArray));
			r.setLimit(p1 + 5);

			r.readTag(true);
			r.readTag(true);
			
			length = p1 + 5;

		} catch (IllegalAccessException | ObjectException e) {
			log("Array Linked", e.getMessage());
		}
	}
}

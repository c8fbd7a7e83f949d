/*
 * Parses a list by reading child objects in sequence, each decoded by the reader and added to
 * children, until the epilog tag or the end of the data. The length then shrinks to what was read.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * A list: child objects read one after another until the epilog tag, which closes the list.
 */
public class ListObject extends MemoryGroup {
	public ListObject(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameList), p, s, d, o, l);
		size = 5;
		hasContents = false;

		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(10868, ObjectTypes.getString(R.string.TypeNameList), true);

			// read objects up to the epilog
			while (r.remaining() > 0 && r.readTag(false) != 12587) {
				children.add(r.readObject(true));
			}
			// Consumes the tag the loop stopped on; a mismatch is only logged.
			int end = r.readTag(true);
			if (end != 12587) {
				log("List", String.format(ObjectTypes.getString(R.string.MismatchedEpilog), ObjectTypes.getString(R.string.TypeNameList), end, 12587));
			}

			length -= r.remaining();

		} catch (IllegalAccessException | ObjectException e) {
			log("List", e.getMessage());
		}
	}
}

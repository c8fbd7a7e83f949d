/*
 * Matches the expected prolog and takes the object's extent from the size field that follows,
 * without parsing the body. On any failure it only logs, and the object keeps whatever length it
 * already had.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * Only the size field is checked, so the parent can step over p1 + 5 units.
 */
public class BackupObject extends DataObject {
	public BackupObject(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameLibrary), p, s, d, o, l);
		size = 16;
		hasContents = false;

		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(11072, ObjectTypes.getString(R.string.TypeNameLibrary), true);

			// The body is not parsed; length alone comes from the size field.
			int p1 = r.readTag(true);
			r.checkLength(p1 - 5, ObjectTypes.getString(R.string.TypeNameLibrary));
			// For example, a size field of 20 passes the check on 15 units and gives a length of
			// 25.
			length = p1 + 5;

		} catch (IllegalAccessException | ObjectException e) {
			log("Library", e.getMessage());
		}
	}

}

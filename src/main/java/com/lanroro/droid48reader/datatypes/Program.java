/*
 * Decodes a program. After the prolog it reads child objects until the next tag is the epilog code
 * 12587. It then consumes that tag and sets length to the nibbles used.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class Program extends MemoryGroup {
	public Program(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super(ObjectTypes.getString(R.string.TypeNameProgram), p, s, d, o, l);
		size = 8;
		hasContents = false;
		
		if (Program.class.isInstance(p)) {
			// a program directly inside a program is marked invalid
			valid = false;
		}
		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(11677, ObjectTypes.getString(R.string.TypeNameProgram), true);

			// read objects up to the epilog
			while (r.remaining() > 0 && r.readTag(false) != 12587) {
				children.add(r.readObject(true));
			}
			int end = r.readTag(true);
			if (end != 12587) {
				log("Program", String.format(ObjectTypes.getString(R.string.MismatchedEpilog), ObjectTypes.getString(R.string.TypeNameProgram), end, 12587));
			}
			
			length -= r.remaining();

		} catch (IllegalAccessException | ObjectException e) {
			log("Program", e.getMessage());
		}
	}
}

/*
 * Decodes a backup. Its length-bounded body holds a counted name, a repeated copy of that count,
 * and then objects read until the bounded body runs out. The first object takes the backup's name.
 * When there are two or more objects, the last is named as the CRC and flagged.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class Backup extends MemoryGroup {
	public Backup(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
		super("", p, s, d, o, l);
		size = 17;
		hasContents = false;
		
		try {
			ObjectReader r = new ObjectReader(this, s, d, o, l);

			r.expectProlog(11106, ObjectTypes.getString(R.string.TypeNameBackup), true);

			// Read and check size
			int p1 = r.readTag(true);
			r.checkLength(p1 - 5, ObjectTypes.getString(R.string.TypeNameBackup));

			// Now shorten our view of array according to parameter size
			p1 += 5;
			r.setLimit(p1);

			short len = r.readShort(true);
			// Each name character takes two nibbles, so a 6-character name needs 12.
			r.checkLength(len * 2, ObjectTypes.getString(R.string.TypeNameBackup));
			
			contentsText = r.readString(true, len);
			name = contentsText;
			
			// Read second copy of name length
			short len2 = r.readShort(true);
			// A mismatch is only logged, and decoding continues with the first count.
			if (len != len2) {
				log("Backup", String
						.format(ObjectTypes.getString(R.string.MismatchedDualLengths),
								ObjectTypes.getString(R.string.TypeNameBackup), len,
								len2));
			}

			while (r.remaining() > 0) {
				children.add(r.readObject(true));
			}
			if (!children.isEmpty()) {
				DataObject n = children.get(0);
				n.setName(contentsText);
				int c = children.size();
				if (c > 1) {
					DataObject i = children.get(c-1);
					i.setName(ObjectTypes.getString(R.string.DisplayNameCRC));
					i.setFlagged(true);
				}
			}
			
			length = p1;

			isTextValid = true;

		} catch (IllegalAccessException | ObjectException e) {
			log("Backup", e.getMessage());
		}
	}
}

/*
 * Decodes a character object. After the prolog it reads a one-character string, which becomes both
 * the text and the name, and it trims length to the nibbles actually consumed.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class Character extends DataObject {
		public Character(DataObject p, ObjectDecoder s, byte[] d, int o, int l) {
			super("", p, s, d, o, l);
			size = 24;

			try {
				ObjectReader r = new ObjectReader(this, s, d, o, l);

				r.expectProlog(10687, ObjectTypes.getString(R.string.TypeNameCharacter), true);

				contentsText = r.readString(true, 1);
				name = contentsText;
				length -= r.remaining();

				isTextValid = true;

			} catch (IllegalAccessException | ObjectException e) {
				log("Character", e.getMessage());
			}
		}
}

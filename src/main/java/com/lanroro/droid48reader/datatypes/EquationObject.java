/*
 * Reads a name stored as a length prefix followed by that many characters, and makes the text both
 * the object's name and its shown contents. If any read or check fails, it logs and leaves
 * isTextValid unset.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * Local name: a length prefix followed by that many characters of name text.
 */
public class EquationObject extends DataObject {

    public EquationObject(final DataObject parent, ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super("", parent, decoder, content, pos, length);
        this.size = 7;
        this.hasContents = false;

        try {

            ObjectReader r = new ObjectReader(this, decoder, content, pos, length);
            r.expectProlog(11885, ObjectTypes.getString(R.string.TypeNameLocalName), true);

            short valueBytes = r.readShort(true);
            r.checkLength(valueBytes, ObjectTypes.getString(R.string.TypeNameLocalName));
            this.contentsText = this.name = r.readString(true, valueBytes);
            // Trims the length to the units actually consumed: a span of 40 with 25 left unread
            // leaves 15.
            this.length -= r.remaining();
            this.isTextValid = true;

        } catch (IllegalAccessException | ObjectException e) {
            log("Local Name", e.getMessage());
        }

    }

}

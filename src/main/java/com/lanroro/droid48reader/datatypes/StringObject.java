/*
 * Parses a string object. After the prolog, one tag gives the encoded size, which is checked
 * against the buffer before the characters are read. The resulting text becomes both name and
 * contents.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class StringObject extends DataObject {

    public StringObject(DataObject parent, ObjectDecoder decoder, byte[] buffer, int offset, int length) {
        super("", parent, decoder, buffer, offset, length);
        size = 2;
        try {
            ObjectReader reader = new ObjectReader(this, decoder, buffer, offset, length);
            // string prolog
            reader.expectProlog(0x2A2C, ObjectTypes.getString(R.string.TypeNameString), true);
            // The tag value minus 5 is halved to get the character count, so a tag of 15 gives len
            // 10 and asks readString for 5 characters.
            int len = reader.readTag(true) - 5;
            reader.checkLength(len, ObjectTypes.getString(R.string.TypeNameString));
            String text = reader.readString(true, len / 2);
            name = contentsText = text;
            this.length -= reader.remaining();
            isTextValid = true;
        } catch (IllegalAccessException | ObjectException e) {
            log("String", e.getMessage());
        }
    }

}

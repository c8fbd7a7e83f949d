/*
 * Decodes a global name: after the prolog a count is read, checked against the remaining window,
 * and that many characters become both the name and contents text, with the length then trimmed to
 * what was consumed. A failed check or read is logged and leaves the text not valid.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class GlobalName extends DataObject {

    public GlobalName(final DataObject parent, ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super("",parent, decoder, content,pos,length);
        this.size = 6;
        this.hasContents = false;

        try {

            ObjectReader r = new ObjectReader(this, decoder, content, pos, length);
            r.expectProlog(0x2E48,ObjectTypes.getString(R.string.TypeNameGlobalName), true);

            short valueBytes = r.readShort(true);
            r.checkLength(valueBytes,ObjectTypes.getString(R.string.TypeNameGlobalName));
            this.contentsText = this.name = r.readString(true, valueBytes);
            this.length -= r.remaining();
            this.isTextValid = true;

        } catch (IllegalAccessException | ObjectException e) {
            log("Global Name",e.getMessage());
        }

    }

}

/*
 * Reads a system binary object: after its prolog a single tag holds the value. That value is kept
 * in the value field and shown as unpadded hexadecimal between < and h>.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class SystemBinaryObject extends DataObject {

    protected int value;

    public SystemBinaryObject(DataObject parent, ObjectDecoder decoder, byte[] buffer, int offset, int length) {
        super(ObjectTypes.getString(R.string.TypeNameSystemBinary), parent, decoder, buffer, offset, length);
        size = 20;
        try {
            ObjectReader reader = new ObjectReader(this, decoder, buffer, offset, length);
            // system binary prolog
            reader.expectProlog(0x2911,
                    ObjectTypes.getString(R.string.TypeNameSystemBinary), true);
            value = reader.readTag(true);
            // With a pad size of 0 the hex text has no leading zeros, so a value of 0x1F shows as
            // <1Fh> and 0 shows as <0h>.
            name = contentsText = TextFormat.formatHex("<", value, "h>", 0);
            this.length -= reader.remaining();
            isTextValid = true;
        } catch (IllegalAccessException | ObjectException e) {
            log("System Binary", e.getMessage());
        }
    }

}

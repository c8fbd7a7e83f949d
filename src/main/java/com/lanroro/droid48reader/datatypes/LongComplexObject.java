/*
 * Checks that a buffer span starts with the long complex prolog, then skips a fixed 16 + 26 units
 * of body without decoding them. The object therefore carries only its type name and extent, and
 * it never sets isTextValid.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class LongComplexObject extends DataObject {

    public LongComplexObject(DataObject parent, ObjectDecoder decoder, byte[] buffer, int offset, int length) {
        super(ObjectTypes.getString(R.string.TypeNameLongComplex),
                parent, decoder, buffer, offset, length);
        size = 22;
        hasContents = false;
        try {
            ObjectReader reader = new ObjectReader(this, decoder, buffer, offset, length);
            // long complex prolog
            reader.expectProlog(0x299D,
                    ObjectTypes.getString(R.string.TypeNameLongComplex), true);
            reader.skip(16 + 26);
            // Units left unconsumed after the skipped body are excluded from this object's length.
            this.length -= reader.remaining();
        } catch (IllegalAccessException | ObjectException e) {
            log("Complex Long", e.getMessage());
        }
    }

}

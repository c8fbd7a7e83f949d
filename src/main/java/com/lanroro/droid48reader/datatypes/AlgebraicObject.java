/*
 * Decodes an algebraic object: after checking the prolog it reads nested objects as children until
 * it meets the tag 12587 or runs out of nibbles. It then consumes that closing tag and shrinks its
 * length to the nibbles actually read.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class AlgebraicObject extends MemoryGroup {
    public AlgebraicObject(DataObject parent, ObjectDecoder source, byte[] data,
                           int start, int size) {
        super(ObjectTypes.getString(R.string.TypeNameAlgebraic), parent, source,
                data, start, size);

        this.size = 9;
        hasContents = false;

        try {
            ObjectReader reader = new ObjectReader(this, source, data, start, size);
            reader.expectProlog(10936, ObjectTypes.getString(R.string.TypeNameAlgebraic), true);
            int tag;
            while (reader.remaining() > 0 && (tag = reader.readTag(false)) != 12587) {
                children.add(reader.readObject(true));
            }
            tag = reader.readTag(true);
            if (tag != 12587) {
                log("Algebraic", String.format(
                                ObjectTypes.getString(R.string.MismatchedEpilog),
                                ObjectTypes.getString(R.string.TypeNameAlgebraic),
                        tag, 12587));
            }

            // length starts as the whole size handed in, so subtracting what is left gives
            // position minus start, the span this object covers. If the data ran out before the
            // closing tag, readTag throws first and length keeps the full size.
            this.length -= reader.remaining();
        } catch (ObjectException|IllegalAccessException e) {
            log("Algebraic", e.getMessage());
        }
    }
}

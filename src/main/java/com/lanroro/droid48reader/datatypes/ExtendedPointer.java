package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * Extended pointer: a prolog followed by two tags. The tag values are discarded; only the consumed
 * length is recorded.
 */
public class ExtendedPointer extends DataObject {
    /**
     * ExtendedPointer node creation
     * @param parent node to attach this one to
     * @param content content source
     * @param pos position pointer
     * @param length size of buffer
     */
    public ExtendedPointer(final DataObject parent, final ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super(ObjectTypes.getString(R.string.TypeNameExtendedPointer), parent, decoder, content, pos, length);
        this.valid = false;
        this.size = 27;
        this.hasContents = false;

        try {

            ObjectReader r = new ObjectReader(this, decoder, content, pos, length);
            r.expectProlog(11178,ObjectTypes.getString(R.string.TypeNameExtendedPointer), true);
            // Both reads only advance past the tags.
            r.readTag(true);
            r.readTag(true);

            // Length becomes the bytes consumed, so the unread rest of the buffer is excluded.
            this.length = length - r.remaining();
        } catch (IllegalAccessException | ObjectException e) {
            log("Extended Pointer",e.getMessage());
        }
    }
}

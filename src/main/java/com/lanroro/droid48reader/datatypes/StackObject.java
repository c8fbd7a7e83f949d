/*
 * Reads a stack record as a run of tags and turns each one into a child. For tags the decoder's
 * createObject can resolve, it supplies bytes that a separate ObjectReader parses; any other tag
 * becomes an ExternalReference holding the current position and the tag. A zero tag at the very
 * end stops reading, while a zero tag elsewhere is logged and skipped. getBytes yields null, so
 * the stack is never written back.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class StackObject extends MemoryGroup {

    public StackObject(DataObject parent, ObjectDecoder decoder, byte[] buffer, int offset, int length) {
        super(ObjectTypes.getString(R.string.TypeNameStack), parent,
                decoder, buffer, offset, length);
        valid = false;
        hasContents = false;
        try {
            ObjectReader reader = new ObjectReader(this, decoder, buffer, offset, length);
            // stack records are a series of tags, each referring to an object
            while (reader.remaining() != 0) {
                int tag = reader.readTag(true);
                if (tag == 0) {
                    // a null tag at the very end terminates the stack
                    if (reader.remaining() == 0)
                        return;
                    else {
                        log("Stack", ObjectTypes.getString(R.string.FoundNullObject));
                        continue;
                    }
                }
                ObjectDecoder.ByteChunk info = decoder.createObject(tag);
                if (info != null) {
                    ObjectReader subReader = new ObjectReader(this, decoder,
                            info.bytes, tag, info.length);
                    children.add(subReader.readObject(true));
                } else
                    children.add(new ExternalReference(this, reader.getPosition(), tag));
            }
        } catch (IllegalAccessException e) {
            log("Stack", e.getMessage());
        }
    }

    @Override
    public byte[] getBytes() {
        // stacks are not written back
        return null;
    }

}

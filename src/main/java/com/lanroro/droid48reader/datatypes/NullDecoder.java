/*
 * Placeholder decoder with no name, owner, source or data. Its createObject always returns null
 * and its resolveOffset always returns 0; ObjectDecoder keeps one static instance to construct
 * ReadResult objects.
 */
package com.lanroro.droid48reader.datatypes;

class NullDecoder extends ObjectDecoder {
        public NullDecoder() {
            super(null, null, null, null, 0, 0);
            hasContents = false;
        }

        @Override
        public ByteChunk createObject(int ndx) {
            return null;
        }

        @Override
        public int resolveOffset(byte[] data, int ndx, int size) {
            return 0;
        }
    }

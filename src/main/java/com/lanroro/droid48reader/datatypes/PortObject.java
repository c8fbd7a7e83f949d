/*
 * Collects the objects stored in one port. It reads objects one after another until the nibbles
 * run out or the next tag is 0, flags and marks each Backup, and then cuts its length to the
 * nibbles consumed. The decoder serves as both parent and source; valid stays false and getBytes
 * always returns null.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class PortObject extends MemoryGroup {
    public PortObject(final byte portId, ObjectDecoder source, byte[] data, int start, int size) {
        super(String.format(ObjectTypes.getString(R.string.DisplayNamePort),
                portId), source, source, data, start, size);
        valid = false;
        hasContents = false;
        try {
            ObjectReader reader = new ObjectReader(this, source, data, start, size);
            while (reader.remaining() > 0 && 0 != reader.readTag(false)) {
                DataObject obj = reader.readObject(true);
                // any backups get flagged & marked
                if (obj.getClass() == Backup.class) {
                    obj.setFlagged(true);
                    obj.setMarked(true);
                }
                children.add(obj);
            }
            // Example: size 1000 with 40 nibbles left after the loop gives a length of 960.
            this.length -= reader.remaining();
        } catch ( IllegalAccessException e) {
            log("Port", e.getMessage());
        }
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

}

package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * Tagged object: a tag string followed by one wrapped object, displayed as "tag: object text".
 */
public class TaggedObject extends MemoryGroup {
    /**
     * Handler for tagged objects
     * @param parent The parent of this decoder
     * @param pos Address of object start
     * @param length Maximum extents of this object
     */
    public TaggedObject(final DataObject parent, final ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super(ObjectTypes.getString(R.string.TypeNameTagged), parent, decoder, content, pos,  length);
        this.size = 12;

        try {
            ObjectReader r = new ObjectReader(this, decoder, content, pos, length);

            //Expect tag format error, report
            r.expectProlog(11004,ObjectTypes.getString(R.string.TypeNameTagged), true);
            short valueChars = r.readShort(true);
            // A zero or negative character count gives an empty tag without reading any string.
            String tagVal = (valueChars > 0) ? r.readString(true, valueChars) : "";
            //Store the tagged object
            DataObject taggedData = r.readObject(true);
            children.add(taggedData);
            // For example, tag "X" wrapping an object showing "5" gives "X: 5".
            String name = String.format("%s: %s",tagVal,taggedData.getDisplayText());
            this.contentsText = this.name = name;
            // Trim the length to the tag string and wrapped object actually consumed.
            this.length -= r.remaining();
            this.isTextValid = true;

        } catch (IllegalAccessException | ObjectException e) {
            log("Tagged",e.getMessage());
        }

    }

}

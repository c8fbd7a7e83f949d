package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class TemporaryObjects extends MemoryGroup {

    /**
     *  Decodes the temporary objects area.
     *  Blocks are read backwards from the end of the area.
     * @param parent
     * @param content
     * @param pos
     * @param size
     */
	public TemporaryObjects(final DataObject parent, final ObjectDecoder decoder, final byte[] content, final int pos,
                            final int size) {
		super(ObjectTypes.getString(R.string.TypeNameTemporaryObjects), parent, decoder, content, pos, size);
        // Never valid, and flagged and unmarked so it stays out of marking.
        this.valid = false;
        this.hasContents = false;

        //Set the flags to hide this object from marking
        this.setFlagged(true);
        this.setMarked(false);

            try {

                ObjectReader r = new ObjectReader(this, decoder, content, pos, size);

                //Move to the end of the area
                r.skip(size);

                //Walk the blocks backwards using the length stored at the end of each one
                while(true)
                {
                    //Grab the length of this block
                    r.skip(-5);
                    // Peek the length tag that ends the block just before the current position.
                    // The loop ends only through the clean break below or an exception.
                    int gcsLength = r.readTag(false);

                    //Verify the list item
                    if(gcsLength == 0 && r.remaining() == size) {
                        ///Clean termination of object list, exit gracefully
                        break;
                    } else if(gcsLength <= 5) {
                        //The length was too small to fit the object header in
                        throw new IllegalAccessException(ObjectTypes.getFormattedString(R.string.ObjectTruncated,contentsText,(double) gcsLength/2));
                    }

                    //Start of the block's data
                    int dataPointer = r.getPosition() - (gcsLength - 5 - 1);

                    //Try to parse this item from the GCS
                    ObjectReader rd = new ObjectReader(this, decoder, content,dataPointer,gcsLength - 5 - 1);
                    // The block data is gcsLength - 6 long and ends right at the length tag. For
                    // example, a tag at 100 with length 20 gives data from 86 to 99.
                    try {
                        // A bad object inside one block is logged, and the walk moves on to the
                        // previous block. Objects already read from it are kept.
                        while(rd.remaining() > 0) {
                            DataObject undoNode = rd.readObject(true) ;
                            children.add(undoNode);
                        }
                    } catch (IllegalAccessException e) {
                        log("TemporaryObjectsNode", e.getMessage());
                    }

                    //Return to the next tag
                    r.skip(-gcsLength + 5);
                }

            } catch (IllegalAccessException e) {
                // A truncated block or a read before the area start ends the whole walk, and the
                // children found so far are kept.
                log("TemporaryObjectsNode", e.getMessage());
            }
	}

    /**
     * Always null: temporary objects have no export bytes.
     */
    @Override
    public byte[] getBytes() {
        //No export for temporary objects
        return null;
    }


}

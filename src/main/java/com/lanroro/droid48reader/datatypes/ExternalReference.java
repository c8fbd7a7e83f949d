package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * Reference to an address, displayed as five hex digits between "#" and "h".
 */
public class ExternalReference extends DataObject {

    //Referenced address
    protected int index;

    /**
     * Nothing is read, and the length is fixed at 5. For example, address 0x1A2B shows as
     * "#01A2Bh".
     */
    public ExternalReference(final DataObject parent, final int pos, final int address) {
        super(ObjectTypes.getString(R.string.DisplayNameDefault),parent,null,null,pos,5);
        this.size = 27;
        this.valid = false;
        this.hasContents = false;
        this.index = address;
        this.contentsText = this.name = String.format("#%1$05Xh",this.index);
        this.isTextValid = true;
    }

    public ExternalReference(final DataObject parent, final ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super(ObjectTypes.getString(R.string.DisplayNameDefault),parent,decoder, content,pos,length);
        this.size = 27;
        this.valid = false;

        try {
            //Validate this object's window in the decoder
            decoder.resolveOffset(content,pos, length);

            //Read the referenced address
            ObjectReader r = new ObjectReader(parent,decoder,content,pos,length);
            this.index = r.readTag(true);
            this.contentsText = this.name = TextFormat.formatHex("#",this.index,"h",5);
            this.isTextValid = true;
        } catch (IllegalAccessException e) {
            log("External",e.getMessage());
        }

        //Truncate if a new length is specified
        if(length > 5) this.length = 5;

    }

    /**
     * Counts as a root whenever its length is not negative.
     */
    @Override
    public boolean isRoot() {
        return this.length >= 0;
    }
}

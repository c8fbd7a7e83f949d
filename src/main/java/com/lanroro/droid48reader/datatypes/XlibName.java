/*
 * Decodes an XLIB name: after the prolog two nibble-short fields are read, the first stored as
 * major and the second as minor, and both are formatted into the name and contents text.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class XlibName extends DataObject {

    private int minorVersion;
    private int majorVersion;

    public XlibName(final DataObject parent, ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super(ObjectTypes.getString(R.string.TypeNameXlibName), parent, decoder, content, pos, length);
        this.size = 14;
        this.hasContents = false;

        try {

            ObjectReader r = new ObjectReader(this, decoder, content, pos, length);

            r.expectProlog(11922,ObjectTypes.getString(R.string.TypeNameXlibName),true);
            this.majorVersion = r.readNibbleShort(true);
            this.minorVersion = r.readNibbleShort(true);
            this.contentsText = this.name = TextFormat.format(ObjectTypes.getString(R.string.DisplayNameXlibName),this.majorVersion,this.minorVersion);
            // Trims the length to what the reader consumed; on a failed read this and the
            // formatting above are skipped and the error is logged.
            this.length -= r.remaining();

        } catch (IllegalAccessException | ObjectException e) {
            log("XLIB",e.getMessage());
        }

    }

}

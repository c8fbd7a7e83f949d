/*
 * Decodes a complex number object from the content buffer. After the prolog check, the real part
 * and then the imaginary part are each read as an exponent, three mantissa chunks and a sign byte,
 * and the two parts are rendered through the BCD formatter into one string used as both name and
 * contents text. A failing read or prolog is logged and leaves the text unmarked as valid.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class ComplexNumber extends DataObject {

    protected byte realSign = 0;
    protected long realMantissa = 0;
    protected int realExponent = 0;

    protected byte imagSign = 0;
    protected long imagMantissa = 0;
    protected int imagExponent = 0;

    /**
     * Decodes a complex number object
     *
     * @param parent
     * @param decoder
     * @param content
     * @param pos
     * @param numberSize
     */
    public ComplexNumber(DataObject parent, final ObjectDecoder decoder, final byte[] content, final int pos,final int numberSize) {
        super(ObjectTypes.getString(R.string.TypeNameComplex), parent, decoder, content, pos, numberSize);
        this.size = 1;

        try {
            ObjectReader r = new ObjectReader(this, decoder, content, pos, numberSize);
            r.expectProlog(10615,ObjectTypes.getString(R.string.TypeNameComplex), true);

            realExponent = r.readNibbleShort(true);
            realMantissa = r.readInt(true);
            realMantissa += ((long)r.readInt(true)) << 16;
            // Casting to long before shifting matters most here: an int shifted by 32 is masked to
            // a shift of 0, so the chunk would be added unshifted.
            realMantissa += ((long)r.readInt(true)) << 32;
            realSign = r.readByte(true);

            imagExponent = r.readNibbleShort(true);
            imagMantissa = r.readInt(true);
            imagMantissa += ((long)r.readInt(true)) << 16;
            imagMantissa += ((long)r.readInt(true)) << 32;
            imagSign = r.readByte(true);

            this.length -= r.remaining();

            this.contentsText = this.name = TextFormat.format(ObjectTypes.getString(R.string.ComplexNodeFormat), TextFormat.formatBcd(realSign,realMantissa,realExponent,"."),
                                     TextFormat.formatBcd(imagSign,imagMantissa,imagExponent,"."));
            this.isTextValid = true;
        } catch (IllegalAccessException | ObjectException e) {
            log("Complex",e.getMessage());
        }

    }

}

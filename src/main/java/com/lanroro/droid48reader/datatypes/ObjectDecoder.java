/*
 * Base for decoders of nibble-packed memory, where each byte holds two nibbles and the even nibble
 * index is the low nibble. Every read method first passes its nibble index and count through the
 * subclass's resolveOffset, which may throw IllegalAccessException, and then assembles the value
 * from the resolved position, low nibble first. Subclasses also turn an address into a ByteChunk
 * through createObject. The decoder hands out nonzero ids to DataObjects in register and keeps
 * them for findObject, and static helpers read or probe InputStreams.
 */
package com.lanroro.droid48reader.datatypes;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public abstract class ObjectDecoder extends MemoryGroup {
    // ROM image signatures (SX, GX) recognised at the start of an input stream
    public static final byte[] SX_ROM_SIGNATURE = new byte[]
            { 0x32, (byte)0x96, 0x1b, (byte)0x80,
                (byte)0xad, (byte)0xfd, 0x01, (byte)0x80,
                (byte)0xe5, 0x64, (byte)0x81, (byte)0xf7,
                0x04, 0x30, 0x60, 0x08 };
    public static final byte[] GX_ROM_SIGNATURE = new byte[]
            { 0x32, (byte)0x96, 0x1b, (byte)0x80,
                    (byte)0xad, (byte)0xfd, 0x01, (byte)0x80,
                    (byte)0xe5, (byte)0xf4, (byte)0x80, (byte)0xf6,
                    0x08, 0x60, 0x16, 0x02};


    /* ########################################################
       A few holder Classes that it is convenient to create from Decoders
     */

    class ByteChunk {
        final byte[] bytes;
        final int length;
        public ByteChunk(byte[] bytes, int length) {
            this.bytes = bytes;
            this.length = length;
        }
    }

    /**
     * Result of readChunk: bytes may be null while length still counts the bytes read.
     */
    class ReadResult {
        final byte[] bytes;
        final int length;
        public ReadResult(byte[] bytes, int length) {
            this.bytes = bytes;
            this.length = length;
        }
    }


    /* ########################################################
       Instance data and utility methods
     */

    protected HashMap<Long, DataObject> objects;
    protected long nextId;

    // Abstract methods
    abstract public int resolveOffset(byte[] data, int ndx, int size) throws IllegalAccessException;

    /**
     * ReadResult is an inner class, so the static readChunk needs this instance as its enclosing
     * object.
     */
    private static final NullDecoder NULL_DECODER = new NullDecoder();

    public ObjectDecoder(String name, DataObject owner, ObjectDecoder source,
                         byte[] data, int start, int size) {
        super(name, owner, source, data, start, size);
        hasContents = false;
        if (null == objects) initId();
    }

    /**
     * The start is random and never 0, because 0 marks an object that was never registered.
     */
    protected void initId() {
        // Attempt to create an id that will avoid collisions
        UUID uuid = UUID.randomUUID();
        nextId = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        if (0 == nextId) nextId++;
        objects = new HashMap<>();
    }

    /**
     * The current nextId is returned and then incremented, and a wrap to 0 is skipped. Example:
     * with nextId at -1 the call returns -1, nextId becomes 0 and then 1.
     */
    long register(DataObject obj) {
        if (null == objects) initId();

        long id = nextId++;
        if (0 == nextId) nextId++;

        objects.put(id, obj);

        return id;
    }

    public abstract ByteChunk createObject(int ndx);

    /**
     * objects is null after release, so this must not be called once the decoder is released.
     */
    public DataObject findObject(long id) {

        return objects.get(id);
    }

    public short readWord(byte[] data, int ndx) throws IllegalAccessException {
        return readWordAt(data, resolveOffset(data, ndx, 2));
    }

    @Override
    public void release() {
        objects.clear();
        objects = null;
        super.release();
    }

    /**
     * Reads two nibbles starting at a resolved nibble index as a value from 0 to 255. At an odd
     * index the high nibble of one byte is the low half and the low nibble of the next byte is the
     * high half. Example: idx 3 with data[1]=0xA5 and data[2]=0x3C gives 0xC0 + 0xA = 0xCA.
     */
    protected short readWordAt(byte[] data, int idx) {
        int offset = idx/2;
        if ((idx % 2) == 0) {
            return (short) (data[offset] & 0xFF);
        }
        return (short) ((((int)data[offset+1] << 4) & 0xf0)
                + (((int)data[offset] >> 4) & 0xf));
    }

    /**
     * An even index takes the low nibble and an odd index the high nibble; the mask keeps the
     * result within 0 to 15 for negative bytes.
     */
    protected static byte getNibble(byte[] data, int ndx) {
        final int offset = ndx / 2;
        return (byte) (0xf & (0 == (ndx % 2)?
                data[offset]: ((int)data[offset] >> 4)));
    }

    /**
     * Returns a single nibble, 0 to 15, at the resolved index.
     */
    public byte readByteAt(byte[] data, int ndx) throws IllegalAccessException {
        ndx = resolveOffset(data, ndx, 1);

        return getNibble(data, ndx);
    }

    /**
     * Packs len nibbles two per byte, and an odd length puts the last nibble alone in the final
     * byte. Example: len 5 fills 3 bytes from the nibble pairs at start and start+2, then the
     * single nibble at start+4.
     */
    public byte[] readByteArray(byte[] data, int ndx, int len) throws IllegalAccessException {
        int start = resolveOffset(data, ndx, len);
        int end = start + len;

        int bytes = len / 2;
        int extra = len % 2;

        byte[] ans = new byte[bytes + extra];

        int index = 0;
        int ii = start;
        for (; ii<=end-2; ii+=2) {
            ans[index++] = (byte) readWordAt(data, ii);
        }
        // If it was an odd number we need to snag one more
        if (1 == extra) {
            ans[index] = getNibble(data, ii);
        }

        return ans;
    }

    /**
     * Folds each nibble into a 16-bit value. The product is at most 15*0x1081 = 0xF78F and hx>>4
     * is at most 0xFFF, so the result always stays between 0 and 0xFFFF. Example: from 0, a first
     * nibble 1 gives 0x1081; a zero length returns 0.
     */
    public int computeChecksum(byte[] data, int ndx, int len) throws IllegalAccessException {
        int hx = 0;
        final int start = resolveOffset(data, ndx, len);
        final int end = start + len;
        for (int ii = start; ii < end; ii++) {
            final int nib = getNibble(data, ii);

            hx = ((hx ^ nib) & 0xf) * 0x1081 ^ (hx >> 4);
        }

        return hx;
    }


    /**
     * Reads five nibbles as a value from 0 to 0xFFFFF, lowest nibble first; this is what
     * ObjectReader uses for tags and addresses. Example: at an even index with bytes 0x21, 0x43,
     * 0x05 it returns 0x50000 + 0x4300 + 0x21 = 0x54321.
     */
    public int readInt32(byte[] data, int ndx) throws IllegalAccessException {
        ndx = resolveOffset(data, ndx, 5);

        // five nibbles, masked so the value stays unsigned

        int x = ndx % 2;
        int si = ndx >> 1;
        int ln = 0;
        if (x == 0) {
            ln = (((int)data[si+2] << 16) & 0xf0000)
                    + (((int)data[si+1] << 8) & 0xff00)
                    + (data[si] & 0xff);
        } else {
            // At an odd start the first nibble is the high half of data[si], and both nibbles of
            // data[si+1] and data[si+2] supply the higher nibbles.
            ln = (((int)data[si+2] << 12) & 0xff000)
                    + (((int)data[si+1] << 4) & 0xff0)
                    + ((data[si] >> 4) & 0xf);
        }

        return ln;
    }

    public String readText(byte[] data, int index, int chars) throws IllegalAccessException {

        char[] RPL_ASCII = new char[]{
                '\u2220', //0x80 ∠
                '\u0101', //0x81 ā
                '\u2207', //0x82 ∇
                '\u221a', //0x83 √
                '\u222b', //0x84 ∫
                '\u03a3', //0x85 Σ
                '\u25b6', //0x86 ▶
                '\u03c0', //0x87 π
                '\u2202', //0x88 ∂
                '\u2264', //0x89 ≤
                '\u2265', //0x8a ≥
                '\u2260', //0x8b ≠
                '\u03b1', //0x8c α
                '\u2192', //0x8d →
                '\u2190', //0x8e ←
                '\u2193', //0x8f ↓
                '\u2191', //0x90 ↑
                '\u03b3', //0x91 γ
                '\u03b4', //0x92 δ
                '\u03b5', //0x93 ε
                '\u03b7', //0x94 η
                '\u03b8', //0x95 θ
                '\u03bb', //0x96 λ
                '\u03c1', //0x97 ρ
                '\u03c3', //0x98 σ
                '\u03c4', //0x99 τ
                '\u03c9', //0x9a ω
                '\u0394', //0x9b Δ
                '\u03a0', //0x9c Π
                '\u03a9', //0x9d Ω
                '\u25a0', //0x9e ■
                '\u221e', //0x9f ∞
        };

        // Codes 128 to 159 index the table above; every other code except the two special ones
        // passes through as the same char value.
        final short maxChar = (short) (RPL_ASCII.length+128 - 1);

        // The range is resolved once for all chars*2 nibbles, and the loop then reads at physical
        // indices without resolving again. cursor always ends equal to chars.
        int ndx = resolveOffset(data, index, chars * 2);
        char[] text = new char[chars];
        int cursor = 0;

        for (int ii=0; ii<chars; ii++) {
            int idx = readWordAt(data, ndx);
            if (idx >= 128 && idx <= maxChar) {
                idx -= 128;
                text[cursor++] = RPL_ASCII[idx];
            } else if (0x1f == idx) {
                text[cursor++] = '\u2026';
            } else if (0x7f == idx) {
                text[cursor++] = '\u2592';
            } else {
                text[cursor++] = (char)idx;
            }
            ndx+=2;
        }

        return new String(text, 0, cursor);
    }

    /**
     * Reads three nibbles as a value from 0 to 0xFFF: the first two form the low byte and the
     * third is shifted up by 8. Example: a low byte 0xAB followed by nibble 0xC gives 0xCAB.
     */
    public short readNibbleWord(byte[] data, int ndx) throws IllegalAccessException {
        ndx = resolveOffset(data, ndx, 3);

        // three nibbles, masked so the value stays unsigned
        short wx = readWordAt(data, ndx);
        int z = (((int)getNibble(data, ndx+2) << 8) & 0xf00);

        return (short)(z + (wx & 0xff));
    }

    /**
     * Reads four nibbles as a value from 0 to 0xFFFF, with the second nibble pair as the high
     * byte.
     */
    public int readIntWord(byte[] data, int ndx) throws IllegalAccessException {
        ndx = resolveOffset(data, ndx, 4);
        int i1 = readWordAt(data, ndx) & 0xff;
        short wx = readWordAt(data, ndx+2);
        int i2 = ((int)wx << 8) & 0xff00;

        return i2 + i1;
    }


    /**
     * True only when input is non-null, pos is at least len and one byte can still be read. The
     * probe consumes that byte from the stream.
     */
    protected static boolean canRead(InputStream input, final int pos, final int len) {
        boolean can = ((null != input) && pos >= len);

        if (can) {
            // probe the stream by reading a single byte
            try {
                can = (input.read() >= 0);
            } catch (IOException e) {
                can = false;
            }
        }

        return can;
    }

    /**
     * Reads until len bytes arrive or the stream ends. The -1 from the last read is never added,
     * because the loop tests chunk before adding it. Example: len 10 on a stream holding 6 bytes
     * gives a 6-byte array and length 6. No bytes at all gives null with length 0.
     */
    protected static ReadResult readChunk(InputStream input, final int len) {
        byte[] bytes = null;
        int read = 0;
        if (null != input && len > 0) {
            byte[] buff = new byte[len];
            int offset = 0;
            try {
                int chunk = 0;
                while (chunk != -1 && offset < len) {
                    offset += chunk;
                    if (offset < len) {
                        chunk = input.read(buff, offset, len - offset);
                    }
                }

                if (offset > 0 && offset < len) {
                    bytes = new byte[offset];
                    System.arraycopy(buff, 0, bytes, 0, offset);
                } else if (offset > 0) {
                    bytes = buff;
                }
            } catch (IOException e) {
                // no bytes, but the count read so far is kept
            }
            read = offset;
        }

        return NULL_DECODER.new ReadResult(bytes, read);
    }

    /**
     * True only when one read through the buffer fills all signature.length bytes and they match
     * exactly. The bytes read are not pushed back, so the caller's stream has moved on.
     */
    public static boolean startsWith(InputStream input, byte[] signature) {
        boolean r = false;
        // read the prefix through a BufferedInputStream and compare it with the signature

        if ((null != input) && (null != signature) && signature.length > 0)
        try {
            final BufferedInputStream bufInput = new BufferedInputStream(input, signature.length);
            byte[] rawBuffer = new byte[signature.length];
            if (bufInput.read(rawBuffer) == signature.length
                    && Arrays.equals(rawBuffer, signature)) {
                r = true;
            }
        } catch (IOException e) { /* just false */}

        return r;
    }

}

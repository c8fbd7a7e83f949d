/*
 * Builds test data in the calculator's nibble form, one nibble per byte in an internal buffer, and
 * converts it to the packed bytes and file layouts the app opens. Instances are built by chained
 * appends. The static helpers compose them into objects, a directory, a system RAM image and an
 * emulator state document, which the tests feed to the activity.
 */
package com.lanroro.droid48reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds calculator memory as the decoders read it: values are written low nibble first.
 */
public class Nibbles {
    public static final Nibbles ONE_AND_HALF = real(0x150000000000L, 0);
    public static final Nibbles TWO = real(0x200000000000L, 0);

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Writes the lowest count nibbles of value, least significant first: n(0x123, 3) appends 3, 2,
     * 1.
     */
    public Nibbles n(long value, int count) {
        for (int i = 0; i < count; i++) {
            out.write((int) (value >> (4 * i)) & 0xf);
        }
        return this;
    }

    public Nibbles tag(int value) {
        return n(value, 5);
    }

    public Nibbles text(String s) {
        // Two nibbles per character, low nibble first, so only the low 8 bits of each char are
        // kept.
        for (char c : s.toCharArray()) {
            n(c, 2);
        }
        return this;
    }

    public Nibbles add(Nibbles other) {
        byte[] nibbles = other.nibbles();
        out.write(nibbles, 0, nibbles.length);
        return this;
    }

    public int size() {
        return out.size();
    }

    /** One nibble per byte. */
    public byte[] nibbles() {
        return out.toByteArray();
    }

    /** Two nibbles per byte, low nibble first. */
    public byte[] packed() {
        return pack(nibbles());
    }

    public static byte[] pack(byte[] nibbles) {
        // Even-indexed nibbles fill the low half of a byte and odd-indexed ones the high half.
        // Nibbles 3, 2, 1 pack to 0x23, 0x01, with the last byte half empty.
        byte[] result = new byte[(nibbles.length + 1) / 2];
        for (int i = 0; i < nibbles.length; i++) {
            result[i / 2] |= (byte) ((nibbles[i] & 0xf) << (4 * (i % 2)));
        }
        return result;
    }

    /** An HP48 binary object file holding these nibbles. */
    public byte[] hpFile() {
        byte[] body = packed();
        byte[] file = new byte[8 + body.length];
        System.arraycopy("HPHP48-R".getBytes(), 0, file, 0, 8);
        System.arraycopy(body, 0, file, 8, body.length);
        return file;
    }

    /** A real number: BCD mantissa, most significant digit in the top nibble, and exponent. */
    public static Nibbles real(long mantissa, int exponent) {
        // Takes 21 nibbles: a 5-nibble tag, 3 for the exponent, 12 for the mantissa and one more.
        // The mantissa 0x150000000000 puts the digits 1 and 5 at the top.
        return new Nibbles().tag(10547).n(exponent, 3).n(mantissa, 12).n(0, 1);
    }

    public static Nibbles globalName(String name) {
        return new Nibbles().tag(11848).n(name.length(), 2).text(name);
    }

    /** A graphic whose rows are given as eight bits each, leftmost pixel lowest (width 8 at most). */
    public static Nibbles graphic(int width, int... rows) {
        // The size field counts itself, the height and the width at 5 nibbles each, plus 2 per
        // row, so two rows give 19. The row count is the height.
        Nibbles g = new Nibbles().tag(11038).n(15 + rows.length * 2, 5).n(rows.length, 5).n(width, 5);
        for (int row : rows) {
            g.n(row, 2);
        }
        return g;
    }

    /** 128 KB of system RAM with a valid header and card block, one nibble per byte. */
    public static byte[] systemRam() {
        // 262144 nibbles pack into 131072 bytes, which is the 128 KB.
        byte[] ram = new byte[262144];
        put(ram, 0, 0xa5c3f, 5);
        put(ram, 5, 0xc0000, 5);
        put(ram, 10, 0xc0000, 5);
        put(ram, 15, 0xc, 1);
        put(ram, 1333, 0xf, 1);
        return ram;
    }

    public static void put(byte[] nibbles, int at, long value, int count) {
        for (int i = 0; i < count; i++) {
            nibbles[at + i] = (byte) ((value >> (4 * i)) & 0xf);
        }
    }

    public static void put(byte[] nibbles, int at, Nibbles value) {
        System.arraycopy(value.nibbles(), 0, nibbles, at, value.size());
    }


    /** System RAM whose stack refers to 1.5 in that RAM, and whose port 0 holds 2. */
    public static byte[] ramWithStackAndPort() {
        byte[] ram = Nibbles.systemRam();
        int base = 524288;
        Nibbles.put(ram, 2000, ONE_AND_HALF);
        // Addresses are stored as base plus the offset into this RAM. So the word at 2100 points
        // at 1.5 at offset 2000, and the one written at 0x6f8 points at that word.
        Nibbles.put(ram, 2100, base + 2000, 5);
        Nibbles.put(ram, 0x6f8, base + 2100, 5);
        Nibbles.put(ram, 0x6fd, base + 2105, 5);
        Nibbles.put(ram, 3000, TWO);
        Nibbles.put(ram, 0x711, base + 3000, 5);
        Nibbles.put(ram, 0x716, base + 3000, 5);
        Nibbles.put(ram, 1334, base + 3021, 5);
        return ram;
    }

    /** An emulator state document of the given calculator type holding this RAM. */
    public static byte[] stateDocument(char type, byte[] ramNibbles) {
        byte[] kml = "a.kml".getBytes(StandardCharsets.US_ASCII);
        byte[] header = new byte[20];
        header[4] = (byte) type;
        // The RAM size is given in 2048-nibble units, so 262144 nibbles give 128. Each length
        // field before the name and the header is four bytes with only the low byte set.
        header[8] = (byte) (ramNibbles.length / 2048);
        byte[] doc = new byte[16 + 4 + kml.length + 4 + header.length + ramNibbles.length];
        System.arraycopy("Emu48 Document".getBytes(StandardCharsets.US_ASCII), 0, doc, 0, 14);
        doc[14] = (byte) 0xfe;
        int at = 16;
        doc[at] = (byte) kml.length;
        System.arraycopy(kml, 0, doc, at + 4, kml.length);
        at += 4 + kml.length;
        doc[at] = (byte) header.length;
        System.arraycopy(header, 0, doc, at + 4, header.length);
        at += 4 + header.length;
        System.arraycopy(ramNibbles, 0, doc, at, ramNibbles.length);
        return doc;
    }

    /** A directory holding A = 1.5 and an unnamed subdirectory, with its own entry H = 2. */
    public static Nibbles directory() {
        Nibbles sub = new Nibbles().tag(10902).n(0, 3).tag(0);
        Nibbles entryA = new Nibbles().n(1, 2).text("A").n(1, 2).add(ONE_AND_HALF);
        Nibbles entrySub = new Nibbles().n(0, 2).add(sub);
        // The size tag adds four 5-nibble tags to the first two entries and leaves out the final
        // entry H: entryA is 27 nibbles and entrySub is 15, giving 62. Each entry holds a 2-nibble
        // name length, the name, that length again and the object, and the subdirectory's name is
        // empty.
        return new Nibbles().tag(10902).n(0, 3).tag(5 + 5 + entryA.size() + 5 + entrySub.size() + 5).tag(0)
                .add(entryA).tag(entryA.size())
                .add(entrySub).tag(entrySub.size())
                .n(1, 2).text("H").n(1, 2).add(TWO);
    }

}

/*
 * Checks the rules under the object decoders: BCD real formatting, the bounds an ObjectReader
 * keeps, how far each decoder steps over its object, and how damaged directories, graphics,
 * backups and machine memory are handled. It also covers the Emu48 state-document and
 * nibble-packing checks. Test objects are built nibble by nibble with Nibbles, packed into bytes
 * and wrapped in a ByteArrayNode, whose children are decoded on request. Damage is reported as
 * lines drained from an object, so most tests compare those lines with the app's own formatted
 * strings, which the Before method makes available to ObjectTypes.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.AppTest;
import com.lanroro.droid48reader.Emu48FileParser;
import com.lanroro.droid48reader.Nibbles;
import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the decoders rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderRulesTest {

    @Before
    public void strings() {
        // Runs before every test so that ObjectTypes can format the expected messages.
        AppTest.useAppStrings();
    }

    /**
     * Wraps the packed nibbles as a whole HP48 binary file named f, from which children decode.
     */
    private static ByteArrayNode file(Nibbles content) {
        return new ByteArrayNode("f", new ByteArrayInputStream(content.packed()), null, ByteArrayNode.LoadMode.HP48_BINARY);
    }

    private static List<String> names(DataObject[] objects) {
        List<String> names = new ArrayList<>();
        for (DataObject o : objects) {
            names.add(o.getName());
        }
        return names;
    }

    @Test
    public void bcdRealsFormatAndRejectCorruptDigits() throws Exception {
        // Arguments are sign digit, 12-digit BCD mantissa, three-digit BCD exponent and decimal
        // separator; 0x123000000000 with exponent 0 reads as 1.23.
        assertEquals("1.23", TextFormat.formatBcd((byte) 0, 0x123000000000L, 0, "."));
        // A sign digit of 9 gives a minus.
        assertEquals("-1.23", TextFormat.formatBcd((byte) 9, 0x123000000000L, 0, "."));
        // Exponent 0x997 means minus 3 (1000 minus 997), so 1.23 becomes .00123 with no leading
        // zero; 0x15 and 0x985 (minus 15) are far enough out to switch to E notation.
        assertEquals(".00123", TextFormat.formatBcd((byte) 0, 0x123000000000L, 0x997, "."));
        assertEquals("1.23E15", TextFormat.formatBcd((byte) 0, 0x123000000000L, 0x15, "."));
        assertEquals("1.23E-15", TextFormat.formatBcd((byte) 0, 0x123000000000L, 0x985, "."));
        // Exponent 2 moves the point past all the digits, so 120 carries no separator and both
        // separators give the same text.
        assertEquals("120", TextFormat.formatBcd((byte) 0, 0x120000000000L, 2, "."));
        assertEquals("120", TextFormat.formatBcd((byte) 0, 0x120000000000L, 2, ","));
        // A zero mantissa prints 0 whatever the sign, so there is no minus zero.
        assertEquals("0", TextFormat.formatBcd((byte) 9, 0, 0x5, "."));
        // Each of these must be rejected with the CorruptContents message: sign 5, an A digit in
        // the mantissa, exponent 0x500, and a four-digit exponent.
        for (long[] corrupt : new long[][]{{5, 0x1L, 0}, {0, 0xA00000000000L, 0}, {0, 0x1L, 0x500}, {0, 0x1L, 0x1000}}) {
            try {
                TextFormat.formatBcd((byte) corrupt[0], corrupt[1], (int) corrupt[2], ".");
                fail("accepted " + Arrays.toString(corrupt));
            } catch (ObjectException e) {
                assertEquals(ObjectTypes.getString(R.string.CorruptContents), e.getMessage());
            }
        }
    }

    @Test
    public void readerStaysInsideItsWindow() throws Exception {
        ByteArrayNode node = file(Nibbles.ONE_AND_HALF);
        // A window of 6 that starts 2 past the node's start.
        ObjectReader r = new ObjectReader(node, node, node.data, node.offset + 2, 6);
        assertEquals(6, r.remaining());
        // The window holds one tag, here 0x29, and one byte. After the tag, every read, skip,
        // limit or length check that would leave the window, forwards or back, must fail, as must
        // a reader starting before the data.
        assertEquals(0x29, r.readTag(true));
        for (Runnable outside : new Runnable[]{
                () -> call(() -> r.readTag(false)),
                () -> call(() -> r.readShort(false)),
                () -> call(() -> { r.skip(2); return null; }),
                () -> call(() -> { r.skip(-6); return null; }),
                () -> call(() -> { r.setLimit(4); return null; }),
                () -> call(() -> { r.checkLength(2, "x"); return null; }),
                () -> call(() -> { r.checkLength(-1, "x"); return null; }),
                () -> call(() -> new ObjectReader(node, node, node.data, node.offset - 1, 4))}) {
            try {
                outside.run();
                fail();
            } catch (IllegalStateException e) {
                // Out-of-window access is signalled by IllegalAccessException, which call wraps in
                // IllegalStateException.
                assertTrue(e.getCause() instanceof IllegalAccessException);
            }
        }
        // The last byte fits exactly and leaves nothing.
        assertEquals(0, r.readByte(true));
        assertEquals(0, r.remaining());
        // An address that nothing holds is kept as an external reference.
        ByteArrayNode reference = file(new Nibbles().tag(0x12345).add(Nibbles.TWO));
        // The address tag at the file's start is not listed as a child; only the 2 that follows it
        // is.
        assertEquals(Arrays.asList("2"), names(reference.getChildren(true)));
        ObjectReader refs = new ObjectReader(reference, reference, reference.data, reference.offset, 5);
        // Read directly, the tag points at nothing held and becomes a reference named by its
        // address in hex with an h suffix.
        assertEquals("#12345h", refs.readObject(true).getName());
    }

    private interface Read {
        Object run() throws Exception;
    }

    /**
     * Rethrows any exception unchecked, keeping it as the cause, so that throwing reads fit in
     * Runnable lambdas.
     */
    private static void call(Read read) {
        try {
            read.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void eachNewDecoderStepsOverItsOwnNibbles() {
        // Each object is placed between a 1.5 and a 2, so a decoder that reads too few or too many
        // nibbles pushes the trailing 2 out of place.
        Nibbles[] objects = {
                new Nibbles().tag(10868).add(Nibbles.TWO).add(Nibbles.globalName("X")).tag(12587),
                new Nibbles().tag(11885).n(2, 2).text("ab"),
                Nibbles.graphic(3, 0b101, 0b010),
                new Nibbles().tag(11072).tag(12).n(0xabcdef1, 7),
                new Nibbles().tag(11144).tag(8).n(0x123, 3)};
        Class<?>[] classes = {ListObject.class, EquationObject.class, GraphicObject.class, BackupObject.class, LibraryDataObject.class};
        // Expected getSize values for each class, in the same order as objects.
        int[] types = {5, 7, 11, 16, 26};
        for (int i = 0; i < objects.length; i++) {
            ByteArrayNode node = file(new Nibbles().add(Nibbles.ONE_AND_HALF).add(objects[i]).add(Nibbles.TWO));
            DataObject[] children = node.getChildren(true);
            assertEquals(3, children.length);
            assertEquals(classes[i], children[1].getClass());
            assertEquals(types[i], children[1].getSize());
            // getLength must equal the object's nibble count, and the trailing 2 must still decode
            // under its name.
            assertEquals(objects[i].size(), children[1].getLength());
            assertEquals("2", children[2].getName());
        }
        ByteArrayNode list = file(new Nibbles().add(objects[0]));
        // The list's contents become its own children, and the equation's text becomes its name.
        assertEquals(Arrays.asList("2", "X"), names(list.getChildren(true)[0].getChildren(true)));
        assertEquals("ab", file(objects[1]).getChildren(true)[0].getName());
    }

    @Test
    public void graphicRowsPastTheDataAreLogged() {
        // A graphic whose header asks for more row data than the 2 nibbles it carries.
        ByteArrayNode node = file(new Nibbles().tag(11038).tag(17).tag(3).tag(8).n(0, 2));
        GraphicObject graphic = (GraphicObject) node.getChildren(true)[0];
        // No pixel buffer is built; the overrun is logged with the numbers 6 and 2 instead of
        // being thrown.
        assertNull(graphic.getPixelBuffer());
        assertEquals(Arrays.asList(ObjectTypes.getFormattedString(R.string.ObjectInternalLengthOverrun,
                ObjectTypes.getString(R.string.TypeNameGraphic), 6, 2)), Arrays.asList(graphic.drainLines()));
    }

    @Test
    public void directoryListsItsOwnEntryFirstAndChecksItsLinks() {
        DataObject directory = file(Nibbles.directory()).getChildren(true)[0];
        // With hidden entries included, the directory's own empty-named entry comes second and is
        // flagged; without them only H and A remain.
        assertEquals(Arrays.asList("H", "", "A"), names(directory.getChildren(true)));
        assertEquals(Arrays.asList("H", "A"), names(directory.getChildren(false)));
        assertTrue(directory.getChildren(true)[1].isFlagged());
        assertEquals(0, directory.drainLines().length);
        assertEquals(Nibbles.directory().size(), directory.getLength());

        // A wrong link and a repeated name length that differs are logged; decoding goes on.
        byte[] broken = Nibbles.directory().nibbles();
        // Changes two nibbles of the directory image; decoding still lists the same three names
        // and logs exactly two lines.
        broken[22] = 2;
        broken[45] = 0;
        DataObject damaged = file(bytes(broken)).getChildren(true)[0];
        assertEquals(Arrays.asList("H", "", "A"), names(damaged.getChildren(true)));
        String directoryName = ObjectTypes.getString(R.string.TypeNameDirectory);
        assertEquals(Arrays.asList(
                String.format(ObjectTypes.getString(R.string.MismatchedDualLengths), directoryName, 1, 2),
                String.format(ObjectTypes.getString(R.string.ObjectInternalLengthMismatch), directoryName, 16, 27)),
                Arrays.asList(damaged.drainLines()));
    }

    /**
     * Turns a one-nibble-per-byte array back into Nibbles, feeding each byte as a one-nibble
     * field.
     */
    private static Nibbles bytes(byte[] nibbles) {
        Nibbles n = new Nibbles();
        for (byte b : nibbles) {
            n.n(b, 1);
        }
        return n;
    }

    @Test
    public void backupNamesItsFirstChildAndHidesItsChecksum() {
        // The body is a 2-character name BK with its length repeated after it, then two objects;
        // the header length counts the body plus 5.
        Nibbles body = new Nibbles().n(2, 2).text("BK").n(2, 2).add(Nibbles.TWO).add(Nibbles.ONE_AND_HALF);
        Nibbles backup = new Nibbles().tag(11106).tag(body.size() + 5).add(body);
        DataObject node = file(new Nibbles().add(backup).add(Nibbles.TWO)).getChildren(true)[0];
        assertEquals("BK", node.getName());
        // The name BK comes from the first child, and the checksum child shows only when hidden
        // entries are included.
        assertEquals(Arrays.asList("BK", ObjectTypes.getString(R.string.DisplayNameCRC)), names(node.getChildren(true)));
        assertEquals(Arrays.asList("BK"), names(node.getChildren(false)));
        // getLength covers the whole backup, header included.
        assertEquals(backup.size(), node.getLength());
    }

    /**
     * Only the RAM and card-1 streams are given; the other three are null.
     */
    private static MachineMemory machine(byte[] ramNibbles, byte[] card1) {
        return new MachineMemory(new ByteArrayInputStream(Nibbles.pack(ramNibbles)),
                card1 == null ? null : new ByteArrayInputStream(card1), null, null, null);
    }

    @Test
    public void machineMemoryChecksItsHeaderAndCards() throws Exception {
        String ram = ObjectTypes.getString(R.string.SystemRam);
        String card = ObjectTypes.getString(R.string.Slot1Card);
        // A sound RAM image yields the system RAM entry and port 0.
        assertEquals(Arrays.asList(ram, "Port 0"), names(machine(Nibbles.ramWithStackAndPort(), null).getChildren(true)));

        byte[] badSignature = Nibbles.systemRam();
        // Zeroing the first nibble breaks the signature, giving no children and a not-valid line.
        badSignature[0] = 0;
        MachineMemory unsigned = machine(badSignature, null);
        assertEquals(0, unsigned.getChildren(true).length);
        assertTrue(Arrays.asList(unsigned.drainLines()).contains(String.format(ObjectTypes.getString(R.string.SystemRamFileNotValid), ram)));

        // A 2000-byte RAM is too small and is ignored, with 128 in the logged line.
        MachineMemory small = machine(new byte[2000], null);
        assertEquals(Arrays.asList(String.format(ObjectTypes.getString(R.string.FileTooSmall_Ignored), ram, 128)),
                Arrays.asList(small.drainLines()));

        // The card block declares a 32 KB card in port 1.
        byte[] withCard = Nibbles.systemRam();
        Nibbles.put(withCard, 1327, 0x8, 1);
        Nibbles.put(withCard, 1328, 0x1, 1);
        Nibbles.put(withCard, 1333, 0x1, 1);
        // The declared card, with no card stream given, is reported missing.
        assertTrue(Arrays.asList(machine(withCard, null).drainLines()).contains(
                String.format(ObjectTypes.getString(R.string.CardIsMissing), ram, card)));
        // A 1000-byte card is shorter than the declared 32768, so port 1 is left out.
        MachineMemory shortCard = machine(withCard, new byte[1000]);
        assertTrue(Arrays.asList(shortCard.drainLines()).contains(
                String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooShort), ram, card, 32768)));
        assertEquals(Arrays.asList(ram, "Port 0"), names(shortCard.getChildren(true)));
        assertEquals(Arrays.asList(ram, "Port 0", "Port 1"), names(machine(withCard, new byte[32768]).getChildren(true)));

        // An object at ROM address 0 keeps its bytes.
        MachineMemory rom = new MachineMemory(null, null, null, null, new ByteArrayInputStream(Nibbles.ONE_AND_HALF.packed()));
        // createObject(0) gives the bytes at ROM address 0 and their length; reading them back
        // returns the packed 1.5 unchanged.
        ObjectDecoder.ByteChunk chunk = rom.createObject(0);
        assertArrayEquals(Nibbles.ONE_AND_HALF.packed(), new ObjectReader(rom, rom, chunk.bytes, 0, chunk.length).readObject(true).getBytes());

        byte[] badChecksum = Nibbles.systemRam();
        // Setting only nibble 1333, without the other card-block nibbles, leaves the RAM with no
        // children at all.
        Nibbles.put(badChecksum, 1333, 0x3, 1);
        assertEquals(0, machine(badChecksum, null).getChildren(true).length);
    }

    /**
     * Parses a whole document from memory and returns the collected messages, or null when none
     * were raised.
     */
    private static ArrayList<String> parse(byte[] document) {
        Emu48FileParser parser = new Emu48FileParser();
        parser.parseFile(new BufferedInputStream(new ByteArrayInputStream(document)), "doc", document.length);
        return parser.getMessages();
    }

    @Test
    public void stateDocumentReportsTruncatedAndUnsupportedFiles() {
        byte[] whole = Nibbles.stateDocument('G', Nibbles.systemRam());
        // A full G document parses without any message.
        assertNull(parse(whole));
        // Cutting 10 bytes off the end, or keeping only the first 30, both report truncation.
        assertEquals(Arrays.asList(ObjectTypes.getString(R.string.Emu48FileTruncated)),
                parse(Arrays.copyOf(whole, whole.length - 10)));
        assertEquals(Arrays.asList(ObjectTypes.getString(R.string.Emu48FileTruncated)), parse(Arrays.copyOf(whole, 30)));
        // A Q document is refused as unsupported and an S document accepted as partial, each
        // message naming its calculator.
        assertEquals(Arrays.asList(ObjectTypes.getFormattedString(R.string.Emu48FileFileTypeUnsupported,
                ObjectTypes.getString(R.string.CalcHP50G))), parse(Nibbles.stateDocument('Q', Nibbles.systemRam())));
        assertEquals(Arrays.asList(ObjectTypes.getFormattedString(R.string.Emu48FileFileTypePartiallySupported,
                ObjectTypes.getString(R.string.CalcHP48SX))), parse(Nibbles.stateDocument('S', Nibbles.systemRam())));
        // A misspelt signature is reported as not a valid document.
        assertEquals(Arrays.asList(ObjectTypes.getString(R.string.Emu48FileNotValid)),
                parse("Emu48 Documens\u00fe\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void nibbleDataIsRecognisedAndPacked() {
        // 0x10 at index 1 fails with argument 0, while 0x10 at index 2 passes with argument 2; the
        // three-byte and empty arrays fail.
        assertTrue(Emu48FileParser.isNibbleData(new byte[]{1, 0xf, 0, 9}, 0));
        assertFalse(Emu48FileParser.isNibbleData(new byte[]{1, 0x10, 0, 9}, 0));
        assertTrue(Emu48FileParser.isNibbleData(new byte[]{1, 2, 0x10, 9}, 2));
        assertFalse(Emu48FileParser.isNibbleData(new byte[]{1, 2, 3}, 0));
        assertFalse(Emu48FileParser.isNibbleData(new byte[0], 0));
        // Nibbles pair low nibble first: 3 and 0xa make 0xa3, 1 and 2 make 0x21, and the odd
        // trailing 7 is dropped. A single nibble gives null.
        assertArrayEquals(new byte[]{(byte) 0xa3, 0x21}, Emu48FileParser.packNibbles(new byte[]{3, 0xa, 1, 2, 7}));
        assertNull(Emu48FileParser.packNibbles(new byte[]{3}));
    }
}

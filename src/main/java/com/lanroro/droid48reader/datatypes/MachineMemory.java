/*
 * Builds one calculator memory image from up to five streams (system RAM, a slot 1 card, a slot 2
 * card of up to 32 banks, and a preferred or default ROM), then exposes each part as a child
 * object. The constructor runs three steps in a fixed order. loadStreams reads and size-checks the
 * raw bytes. validateHeader sets the region base addresses and checks the card block stored in RAM
 * against the loaded cards, trimming or dropping them. buildRegions reads the port pointer table
 * in RAM to add SystemRam and PortObject children. Addresses count two units per byte, so every
 * region spans its byte length times two, and createObject and resolveOffset convert between those
 * addresses and the backing arrays.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MachineMemory extends ObjectDecoder {

    /**
     * Null when the RAM stream was absent or unreadable, had the wrong size or header, or was
     * rejected by validateHeader; after a slot 1 merge it also holds the slot 1 card bytes after
     * the RAM bytes.
     */
    private byte[] ram;
    /**
     * Set in validateHeader to ROM_MAX_SIZE, 524288; a full 128 KB RAM then spans 262144 units and
     * ends at 786432, exactly where the cards start.
     */
    private int ramStart;

    /**
     * Caps RAM, the slot 1 card and each slot 2 bank at 131072 bytes.
     */
    private static final int RAM_MAX_SIZE = 128 * 1024;

    private byte[] slot1Card;
    /**
     * Both card bases are set in validateHeader to ROM_MAX_SIZE * 3 / 2, 786432.
     */
    private int slot1Start;
    /**
     * One array per bank read from the slot 2 stream, at most 32; every bank uses slot2Start as
     * its base because each is a separate array.
     */
    private byte[][] slot2Banks;
    private int slot2Start;

    private byte[] rom;

    private static final int ROM_MAX_SIZE = 512 * 1024;

    private static final int CARD_FLAGS_SLOT1_ENABLED = 0x8;
    private static final int CARD_FLAGS_SLOT1_IN_RAM = 0x2;

    private static final int CARD_FLAGS_SLOT2_ENABLED = 0x8;

    public MachineMemory(final InputStream ramData, final InputStream card1Data, final InputStream card2Data,
                         final InputStream preferredRomData, final InputStream defaultRomData) {
        super(ObjectTypes.getString(R.string.DisplayNameMachine), null, null, null, 0, -1);

        // The object is its own source, and the readers and children built later receive this, so
        // their addresses go through this class's resolveOffset and createObject.
        source = this;
        valid = false;
        hasContents = false;

        // validateHeader must follow loadStreams because it checks and trims the loaded arrays,
        // and buildRegions must come last because it uses the bases and the final arrays that
        // validateHeader leaves.
        loadStreams(ramData, card1Data, card2Data, preferredRomData, defaultRomData);
        validateHeader();
        buildRegions();
    }

    private void loadStreams(final InputStream ramData, final InputStream card1Data, final InputStream card2Data,
                             final InputStream preferredRomData, final InputStream defaultRomData) {

        ram = null;

        final int size_k = RAM_MAX_SIZE / 1024;

        ReadResult temp = readChunk(ramData, RAM_MAX_SIZE);

        // A stream that was given but yielded no bytes is reported as unreadable; an absent stream
        // falls through to the last branch instead.
        if (ramData != null && temp.bytes == null) {

            String msg = String.format(ObjectTypes.getString(R.string.FileNotReadable), ObjectTypes.getString(R.string.SystemRam));
            log("Machine", msg);

        } else if (temp.bytes != null) {

            final int bytesRead = temp.length;

            if (bytesRead <= 0) {

                String error = String.format(ObjectTypes.getString(R.string.NoSystemRamFound), ObjectTypes.getString(R.string.SystemRam));
                log("Machine", error);

            } else if (canRead(ramData, bytesRead, RAM_MAX_SIZE)) {

                String msg = String.format(ObjectTypes.getString(R.string.FileTooLarge_Truncated), ObjectTypes.getString(R.string.SystemRam), size_k);
                log("Machine", msg);

                // These bytes are kept without the header comparison that full-size reads get
                // below.
                ram = temp.bytes; // truncated

            } else if (temp.length < RAM_MAX_SIZE) {

                String msg = String.format(ObjectTypes.getString(R.string.FileTooSmall_Ignored), ObjectTypes.getString(R.string.SystemRam), size_k);
                log("Machine", msg);

            } else {

                // Only an exact 128 KB read reaches here; its leading bytes must equal the
                // SystemRam header byte for byte, or the RAM is dropped.
                final byte[] header = SystemRam.getHeaderBytes();
                boolean valid = true;

                for (int i = 0; i < header.length; i++) {
                    if (header[i] != temp.bytes[i]) {
                        valid = false;
                        break;
                    }
                }

                if (valid) {
                    ram = temp.bytes;
                } else {
                    String error = String.format(ObjectTypes.getString(R.string.SystemRamFileNotValid), ObjectTypes.getString(R.string.SystemRam));
                    log("Machine", error);
                }

            }

        } else {

            String error = String.format(ObjectTypes.getString(R.string.NoSystemRamFound), ObjectTypes.getString(R.string.SystemRam));
            log("Machine", error);

        }

        //-------------------------------------------------------------------------

        slot1Card = null;

        // The slot 1 card shares the 128 KB limit; an empty read just means no card, and a shorter
        // card is kept here and sized against the RAM's card block in validateHeader.
        temp = readChunk(card1Data, RAM_MAX_SIZE);

        if (card1Data != null && temp.bytes == null) {

            String msg = String.format(ObjectTypes.getString(R.string.FileNotReadable), ObjectTypes.getString(R.string.Slot1Card));
            log("Machine", msg);

        } else if (temp.bytes != null) {

            final int bytesRead = temp.length;

            if (bytesRead <= 0) {

                // fine, no card1

            } else if (canRead(card1Data, bytesRead, RAM_MAX_SIZE)) {

                String msg = String.format(ObjectTypes.getString(R.string.FileTooLarge_Truncated), ObjectTypes.getString(R.string.Slot1Card), size_k);
                log("Machine", msg);
                slot1Card = temp.bytes; // truncated

            } else {

                slot1Card = temp.bytes;

            }

        }

        //-------------------------------------------------------------------------

        final List<byte[]> banks = new ArrayList<>();
        slot2Banks = null;

        if (card2Data != null) {

            int i;
            // Reads consecutive 128 KB chunks as banks and stops at the first failed read; only a
            // failure on the very first chunk is reported.
            for (i = 0; i < 32; i++) {

                temp = readChunk(card2Data, RAM_MAX_SIZE);

                if (temp.bytes != null) {

                    // A short bank after the first is still appended after the warning, so later
                    // banks may differ in size.
                    if (i != 0 && temp.length != RAM_MAX_SIZE) {
                        String msg = String.format(ObjectTypes.getString(R.string.FileNotAMultipleOfMaxBankSize), ObjectTypes.getString(R.string.Slot2Card), size_k);
                        log("Machine", msg);

                    }

                    banks.add(temp.bytes);
                } else {

                    if (i == 0) {
                        String msg = String.format(ObjectTypes.getString(R.string.FileNotReadable), ObjectTypes.getString(R.string.Slot2Card));
                        log("Machine", msg);
                    }

                    // if bank0 here and bank1 not at all, assume that its just 1 bank
                    break;
                }

            }

            try {

                // Reading one byte past the last bank is enough to detect data beyond 32 banks,
                // the 4096 KB limit named in the message.
                if (card2Data.read() != -1) {
                    // 32 banks of 128 KB
                    String msg = String.format(ObjectTypes.getString(R.string.FileTooLarge_Truncated), ObjectTypes.getString(R.string.Slot2Card), 4096);
                    log("Machine", msg);
                }

            } catch (IOException e) {
                // do nothing
            }

            // An empty bank list becomes null, so later code has a single test for an absent slot
            // 2 card.
            slot2Banks = banks.toArray(new byte[0][]);

            if (slot2Banks.length == 0) {
                slot2Banks = null;
            }

        }

        ReadResult romRead = readChunk(preferredRomData, ROM_MAX_SIZE);

        final byte[] preferredRomBytes = romRead.bytes;
        if (preferredRomBytes != null) {

            // Wrapping the bytes lets startsWith check the signature without touching the original
            // stream.
            final ByteArrayInputStream asFile = new ByteArrayInputStream(preferredRomBytes);

            // The preferred ROM is accepted only at exactly 512 KB with GX_ROM_SIGNATURE and no further
            // data, or at exactly 256 KB with SX_ROM_SIGNATURE. Any other size falls back to the
            // default.
            if (romRead.length == ROM_MAX_SIZE) {
                if (startsWith(asFile, GX_ROM_SIGNATURE) && !canRead(preferredRomData, romRead.length, ROM_MAX_SIZE)) {
                    rom = romRead.bytes;
                }
            } else if (romRead.length == ROM_MAX_SIZE / 2) {
                if (startsWith(asFile, SX_ROM_SIGNATURE)) {
                    rom = romRead.bytes;
                }
            }

        }

        // Taken when no preferred ROM was given or it failed the size and signature rules; the
        // default ROM is used with no checks.
        if (rom == null) {
            rom = readChunk(defaultRomData, ROM_MAX_SIZE).bytes;
        }

    }

    private void buildRegions() {

        // 34 entries: 33 port end pointers read from RAM, plus a last entry fixed at slot2Start +
        // 262144 = 1048576 that the read loop never overwrites.
        final int ports[] = new int[16 + 16 + 2];

        for (int i = 0; i < ports.length; i++) {
            ports[i] = 0;
        }

        ports[ports.length - 1] = slot2Start + ROM_MAX_SIZE / 2;

        if (ram != null) {
            int ramEnd = 0;

            // Read the port pointers from port1 and port2 pointer tables

            try {
                // The value at RAM offset 1814 is used as the start of port 0. The 33 tags at
                // offset 1334 (five units each, 165 in all) give each port's end address.
                ramEnd = readInt32(this.ram, ramStart + 1814);

                final ObjectReader reader = new ObjectReader(this, this, this.ram, ramStart + 1334, (ports.length - 1) * 5);

                for (int i = 0; i < ports.length - 1; i++) {
                    ports[i] = reader.readTag(true);
                }

            } catch (IllegalAccessException e) {

                String error = String.format(ObjectTypes.getString(R.string.NotValidNoReading), ObjectTypes.getString(R.string.SystemRam));
                log("Machine", error);
                // Only RAM and port 0 are dropped, and the cards are still added below.
                ram = null;

            }

            if (ram != null) {
                // Port 0 runs from ramEnd to the first pointer, so ramEnd 600000 with ports[0]
                // 700000 gives a 100000-unit port.
                children.add(new SystemRam(this, ram, ramStart, ram.length * 2));
                children.add(new PortObject((byte) 0, this, this.ram, ramEnd, ports[0] - ramEnd));
            }
        }

        if (slot1Card != null) {

            // When RAM supplies no pointer (zero, as also when RAM is absent), the slot 1 port
            // spans the whole card; a 32 KB card gives 65536 units from 786432.
            int slotEnd = slot1Start + slot1Card.length * 2;

            if (ports[1] != 0) {
                slotEnd = ports[1];
            }

            children.add(new PortObject((byte) 1, this, slot1Card, slot1Start, slotEnd - slot1Start));
        }

        if (slot2Banks != null) {

            for (int i = 0; i < slot2Banks.length; i++) {

                final byte port = (byte) (i + 2);
                // Bank i becomes port i + 2 and takes its end from ports[i + 2]. For bank 31 that
                // is the fixed last entry, 1048576, which gives a full 262144-unit span.
                int slotEnd = slot2Start + slot2Banks[i].length * 2;

                if (ports[port] != 0) {
                    slotEnd = ports[port];
                }

                children.add(new PortObject(port, this, slot2Banks[i], slot2Start, slotEnd - slot2Start));
            }

        }

    }

    private void validateHeader() {

        // Bases are set before any check, so buildRegions and resolveOffset have them even when
        // RAM is rejected.
        ramStart = ROM_MAX_SIZE;
        slot1Start = ROM_MAX_SIZE * 3 / 2;
        slot2Start = ROM_MAX_SIZE * 3 / 2;

        if (this.ram != null && this.ram.length > 0) {

            boolean checkPassed = false;

            try {
                // A header failure is logged with its own message, then again with the generic
                // not-valid message below.
                SystemRam.validateHeader(this, ram, ramStart);
                checkPassed = true;
            } catch (IllegalAccessException | ObjectException e) {
                log("Machine", e.getMessage());
            }

            if (!checkPassed) {

                String error = String.format(ObjectTypes.getString(R.string.NotValidNoReading), ObjectTypes.getString(R.string.SystemRam));
                log("Machine", error);

                ram = null;

                return;

            }

            try {

                // card configuration block in system RAM
                final ObjectReader reader = new ObjectReader(this, this, this.ram, ramStart + 1323, 11);

                // read bytes
                reader.readInt(true);
                // The 11-unit block holds, in order: a skipped int, the slot 1 flags, the slot 1
                // size code, the slot 2 flags, the slot 2 size code, the bank count and a
                // checksum.
                final byte flags = reader.readByte(true);
                final byte slot1Size_b = reader.readByte(true);
                final byte slot2Flags = reader.readByte(true);
                final byte slot2Size_b = reader.readByte(true);
                final short slot2BankCount = reader.readShort(true);
                final byte checksum = reader.readByte(true);



                int slot1Size = -1;
                // Size codes 0, 1 and 2 map to 0, 32 KB and 128 KB; any other code leaves -1,
                // which rejects the RAM below. The slot 2 code is decoded the same way.
                switch (slot1Size_b) {

                    case 0x00:
                        slot1Size = 0;
                        break;

                    case 0x01:
                        slot1Size = 32 * 1024;
                        break;

                    case 0x02:
                        slot1Size = 128 * 1024;
                        break;

                }

                int slot2Size = -1;
                switch (slot2Size_b) {

                    case 0x00:
                        slot2Size = 0;
                        break;

                    case 0x01:
                        slot2Size = 32 * 1024;
                        break;

                    case 0x02:
                        slot2Size = 128 * 1024;
                        break;

                }

                // A slot is enabled when its flag is set and its size code is nonzero, and missing
                // when both are clear. The two can never both be true, so equal values mean the
                // flag and the size disagree.
                boolean slot1Enabled = ((flags & CARD_FLAGS_SLOT1_ENABLED) != 0) && slot1Size_b != 0;
                boolean slot1Missing = ((flags & CARD_FLAGS_SLOT1_ENABLED) == 0) && slot1Size_b == 0;

                // The bank count, 1..32, is used below to trim slot2Banks.
                boolean slot2Enabled = ((slot2Flags & CARD_FLAGS_SLOT2_ENABLED) != 0) && slot2Size_b != 0 && slot2BankCount > 0 && slot2BankCount <= 32;
                boolean slot2Missing = ((slot2Flags & CARD_FLAGS_SLOT2_ENABLED) == 0) && slot2Size_b == 0 && slot2BankCount <= 0;

                boolean ram2Required = (flags & CARD_FLAGS_SLOT1_IN_RAM) != 0;

                // The expected checksum is four times the slot 2 code plus the slot 1 code, with 0
                // replaced by 0x0F. For example, codes 1 and 2 give 2*4+1 = 9, and no cards gives
                // 0x0F.
                byte expectedChecksum = (byte)((slot2Size_b << 2) + slot1Size_b);

                if (expectedChecksum == 0) {
                    expectedChecksum = 0x0F;
                }


                // Any inconsistency drops the whole RAM and returns, leaving both cards as loaded
                // with no trimming.
                if ((slot1Enabled == slot1Missing)
                        || (slot2Enabled == slot2Missing)
                        || (!slot1Enabled && ram2Required) // ram2 required is enabled, but slot 1 is not
                        || slot1Size == -1
                        || slot2Size == -1
                        || checksum != expectedChecksum
                        ) {

                    String error = String.format(ObjectTypes.getString(R.string.NotValidNoReading), ObjectTypes.getString(R.string.SystemRam));
                    log("Machine", error);

                    this.ram = null;

                    return;

                }

                if (slot1Enabled) {

                    // A missing card is only logged and a short card is discarded. A long card is
                    // cut to the size named in RAM, so a 128 KB file against code 1 keeps its
                    // first 32768 bytes.
                    if (slot1Card == null) {

                        String error = String.format(ObjectTypes.getString(R.string.CardIsMissing), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot1Card));
                        log("Machine", error);

                    } else if (slot1Card.length < slot1Size) {

                        String error = String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooShort), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot1Card), slot1Size);
                        log("Machine", error);

                        slot1Card = null;

                    } else if (slot1Card.length > slot1Size) {

                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(slot1Size);
                        buffer.write(slot1Card, 0, slot1Size);
                        slot1Card = buffer.toByteArray();

                        String msg = String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooLarge_Truncated), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot1Card), slot1Size);
                        log("Machine", msg);

                    }

                }

                if (slot2Enabled) {

                    if (slot2Banks == null) {

                        String error = String.format(ObjectTypes.getString(R.string.CardIsMissing), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot2Card));
                        log("Machine", error);

                    } else {

                        // Fewer banks than the count is only logged; more banks are cut to the
                        // first slot2BankCount.
                        if (slot2BankCount > slot2Banks.length) {

                            String msg = String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooShort), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot2Card), slot2Size);
                            log("Machine", msg);

                        } else if (slot2BankCount < slot2Banks.length) {

                            final byte[][] newBanks = new byte[slot2BankCount][];

                            System.arraycopy(this.slot2Banks, 0, newBanks, 0, slot2BankCount);
                            this.slot2Banks = newBanks;

                            String msg = String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooLarge_Truncated), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot2Card), slot2Size);
                            log("Machine", msg);

                        }

                        // Only the first bank is measured. A short first bank drops the whole
                        // card, and a long one leaves a single bank cut to slot2Size.
                        if (slot2Banks[0].length < slot2Size) {

                            String error = String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooShort), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot2Card), slot2Size);
                            log("Machine", error);

                            slot2Banks = null;

                        } else if (slot2Banks[0].length > slot2Size) {

                            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(slot2Size);

                            buffer.write(slot2Banks[0], 0, slot2Size);
                            slot2Banks = new byte[1][];
                            slot2Banks[0] = buffer.toByteArray();

                            String msg = String.format(ObjectTypes.getString(R.string.SystemRamSaysFileTooLarge_Truncated), ObjectTypes.getString(R.string.SystemRam), ObjectTypes.getString(R.string.Slot2Card), slot2Size);
                            log("Machine", msg);

                        }

                    }

                }

                // The card bytes are appended to RAM and the card is cleared, so RAM covers both
                // and no slot 1 port is built. For example, 128 KB plus 128 KB gives 524288 units
                // from base 524288.
                if (ram2Required && slot1Card != null) {

                    final int combinedSize = this.ram.length + slot1Card.length;
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(combinedSize);

                    buffer.write(this.ram, 0, this.ram.length);
                    buffer.write(slot1Card, 0, slot1Card.length);

                    this.ram = buffer.toByteArray();

                    slot1Card = null;


                }

            } catch (IllegalAccessException e) {
                // A reader fault leaves RAM and the cards as they were after the last completed
                // step.
                if (e.getMessage() != null) {
                    log("Machine", e.getMessage());
                }
            }

        }

    }

    @Override
    public ByteChunk createObject(int offset) {

        // RAM is tested first, then slot 1, then ROM. The ROM range starts at 0, and a 512 KB ROM
        // reaches 1048576, so its upper part is shadowed by RAM and slot 1. Slot 2 offsets return
        // null.
        if (ram != null && offset >= ramStart && offset < ramStart + ram.length * 2) {
            // The chunk length is the units left to the region's end; offset 524298 in a 128 KB
            // RAM gives 786432 - 524298 = 262134.
            return new ByteChunk(ram, ramStart + ram.length * 2 - offset);
        } else if (slot1Card != null && offset >= slot1Start && offset < slot1Start + slot1Card.length * 2) {
            return new ByteChunk(slot1Card, slot1Start + slot1Card.length * 2 - offset);
        } else if (rom != null && offset >= 0 && offset < rom.length * 2) {
            return new ByteChunk(rom, rom.length * 2 - offset);
        }

        return null;

    }

    @Override
    public void release() {
        super.release();
        ram = null;
        slot1Card = null;
        slot2Banks = null;
        rom = null;
    }

    @Override
    public int getLength() {

        // Sums the RAM and card spans in units; the ROM is not counted.
        int totalSize = 0;

        if (ram != null) {
            totalSize += ram.length * 2;
        }

        if (slot1Card != null) {
            totalSize += slot1Card.length * 2;
        }

        if (slot2Banks != null) {
            for (byte[] bank : slot2Banks) {
                totalSize += bank.length * 2;
            }
        }

        return totalSize;

    }

    @Override
    public byte[] getBytes() {
        return null;
    }

    @Override
    public int resolveOffset(byte[] target, int start, int length) throws IllegalAccessException {

        int offset;
        // Arrays are matched by identity; any array other than RAM, slot 1 or ROM, such as a slot
        // 2 bank, is taken as relative to slot2Start.
        if (target == ram) {
            offset = start - ramStart;
        } else if (target == slot1Card) {
            offset = start - slot1Start;
        } else if (target == rom) {
            offset = start;
        } else {
            offset = start - slot2Start;
        }

        final int end = offset  + length - 1;

        // A zero length only needs the start inside the region; otherwise the last unit, offset +
        // length - 1, must be inside too. In a 128 KB RAM (262144 units), offset 262140 with
        // length 5 has end 262144 and throws.
        if (length == 0) {
            if (target == null || offset >= target.length * 2 || offset < 0) {
                throw new IllegalAccessException(String.format(ObjectTypes.getString(R.string.MemoryAccessFault), start, length));
            }
        } else if (target == null || offset >= target.length * 2 || end >= target.length * 2 || offset < 0 || length <= 0) {
            throw new IllegalAccessException(String.format(ObjectTypes.getString(R.string.MemoryAccessFault), start, length));
        }

        return offset;

    }

}

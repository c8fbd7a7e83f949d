/*
 * Checks and reads an Emu48-style calculator document and pulls out its memory images. isEmu48File
 * and parseFile both test the 16-byte signature through hasDocumentHeader. parseFile then walks
 * the file from front to back with readBytes, reading length-prefixed sections, and packs the
 * one-nibble-per-byte RAM, port 1 and port 2 images into byte arrays. ramStream, port1Stream and
 * port2Stream hand those arrays out afterwards, so they return data only after parseFile has run.
 * Problems are kept as user-facing text by addMessage and read back through getMessages.
 */
package com.lanroro.droid48reader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Emu48FileParser {

    /**
     * Each signature is 14 ASCII bytes and is compared with the first 14 header bytes;
     * hasDocumentHeader checks bytes 14 and 15 separately.
     */
    private static final byte[][] documentSignatures = {
            "Emu38 Document".getBytes(StandardCharsets.US_ASCII),
            "Emu39 Document".getBytes(StandardCharsets.US_ASCII),
            "Emu48 Document".getBytes(StandardCharsets.US_ASCII),
            "Win48 Document".getBytes(StandardCharsets.US_ASCII),
            "Emu49 Document".getBytes(StandardCharsets.US_ASCII)
    };


    /**
     * Created lazily by addMessage, so it stays null until the first message, and getMessages then
     * returns null rather than an empty list.
     */
    private ArrayList<String> messages;


    /**
     * Packed images filled by parseFile; each stays null if its section was absent or parsing
     * stopped before reaching it.
     */
    private byte[] ramData = null;
    private byte[] port1Data = null;
    private byte[] port2Data = null;


    /**
     * Consumes up to 16 bytes from the stream, so a caller that wants to parse the same data
     * afterwards has to reopen or reposition the stream.
     */
    public static boolean isEmu48File(InputStream stream) {
        if (stream == null)
            return false;

        final int FILE_SIGNATURE_LENGTH = 16;
        return hasDocumentHeader(readBytes(stream, FILE_SIGNATURE_LENGTH));
    }


    /**
     * A header passes only if it is exactly 16 bytes long, byte 15 is 0, byte 14 is 0xFE or 0xFF,
     * and bytes 0 to 13 equal one of documentSignatures; a short result from readBytes therefore
     * fails the length test.
     */
    private static boolean hasDocumentHeader(byte[] header) {
        // check file signature
        if (header == null)
            return false;
        // byte 15 must be 0, byte 14 must be 0xFE or 0xFF
        if ((header.length != 16) || (header[15] != 0) || ((header[14] != -2) && (header[14] != -1)))
            return false;
        for (byte[] sig : documentSignatures) {
            boolean matches = true;
            for (int i = 0; i < 14; i++) {
                if (header[i] != sig[i]) {
                    matches = false;
                    break;
                }
            }
            if (matches)
                return true;
        }
        return false;
    }


    /**
     * Keeps calling read until count bytes arrive or the stream ends, because one read may return
     * fewer bytes. Returns null when count is not positive, when nothing was read or when an
     * IOException occurs. Otherwise it returns the bytes read, copied into a shorter array if the
     * stream ended early: for count 16, a read of 10 followed by end of stream gives a 10-byte
     * array.
     */
    public static byte[] readBytes(InputStream stream, int count) {

        if ((stream == null) || (count <= 0))
            return null;

        byte[] buffer = new byte[count];
        byte[] result = null;
        try {
            int bytesRead = stream.read(buffer, 0, count);
            int totalBytesRead = 0;
            while ((bytesRead != -1) && (totalBytesRead < count)) {
                totalBytesRead += bytesRead;
                if (totalBytesRead >= count) {
                    break;
                }
                bytesRead = stream.read(buffer, totalBytesRead, count - totalBytesRead);
            }
            if (totalBytesRead > 0) {
                if (totalBytesRead < count) {
                    result = new byte[totalBytesRead];
                    System.arraycopy(buffer, 0, result, 0, totalBytesRead);
                } else {
                    result = buffer;
                }
            }
        } catch (IOException e) {
            // a read error yields null
        }
        return result;
    }


    /**
     * True only for a non-empty, even-length buffer whose checked bytes all have a zero high
     * nibble. dataLength limits how many bytes are checked; zero, a negative value or a value at
     * least the buffer length checks the whole buffer. For example, {0x03, 0x1F} fails at index 1.
     */
    public static boolean isNibbleData(byte[] buffer, int dataLength) {
        if ((buffer == null) || (buffer.length == 0))
            return false;
        if ((buffer.length % 2) != 0)
            return false;
        if ((dataLength <= 0) || (buffer.length <= dataLength)) {
            dataLength = buffer.length;
        }
        for (int i = 0; i < dataLength; i++) {
            if ((buffer[i] & 0xf0) != 0)
                return false;
        }
        return true;
    }


    /**
     * Joins each pair of one-nibble bytes into one byte, with the first byte as the low nibble and
     * the second as the high nibble: {0x03, 0x0A} becomes 0xA3. Buffers of 0 or 1 bytes give null,
     * and with an odd length the last byte is dropped.
     */
    public static byte[] packNibbles(byte[] buffer) {
        if (buffer.length <= 1)
            return null;
        byte[] result = new byte[buffer.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((buffer[2 * i] & 0x0f) + ((buffer[2 * i + 1] << 4) & 0xf0));
        }
        return result;
    }

    // Read a four byte little endian number from a byte array
    long readUnsignedInt(byte[] buffer, int offset) {

        // The top byte is widened to long before shifting, so a set high bit adds 2^31 instead of
        // making the sum negative: bytes 00 00 00 80 give 2147483648.
        return ((buffer[offset + 0] & 0xff) << 0) +
                ((buffer[offset + 1] & 0xff) << 8) +
                ((buffer[offset + 2] & 0xff) << 16) +
                ((long) (buffer[offset + 3] & 0xff) << 24);
    }


    /**
     * Each call returns a new stream at the start of the same packed array, or null if port 1 was
     * not read.
     */
    public InputStream port1Stream() {
        if (port1Data == null)
            return null;
        else
            return new ByteArrayInputStream(port1Data);
    }



    // Read an Emu48 Document File
    public void parseFile(BufferedInputStream stream, String filename, long filesize) {
        // filesize bounds every length field read below, so it must be the real byte size of the
        // document.
        if ((stream == null) || (filename == null) || (filesize <= 0)) {
            AppLog.warning("Emu48Parser", "parseFile() received invalid parameters!");
            return;
        }
        // pos counts the bytes consumed so far; each length field is compared with filesize - pos,
        // so a length that runs past the end of the file is reported as truncation before anything
        // is read for it.
        long pos = 0;
        // The loop body runs once: every path ends in return or break, and break lets parsing stop
        // early while keeping the images already stored.
        while (true) {
            byte[] header = readBytes(stream, 16);
            if (header == null) {
                addMessage("Emu48Parser", String.format(ObjectTypes.getString(R.string.FileNotReadable), filename));
                return;
            }

            // check file signature
            if (!hasDocumentHeader(header)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                return;
            }
            pos += 16;

            // read file name of KML file
            byte[] buffer = readBytes(stream, 4);
            if ((buffer == null) || (buffer.length < 4)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            }
            // After the signature come a 4-byte little-endian KML name length, the name itself, a
            // 4-byte internal header length, and then the header.
            long kmlFileNameLength = readUnsignedInt(buffer, 0);
            if (kmlFileNameLength > (filesize-pos)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            }
            pos += 4;
            buffer = readBytes(stream, (int) kmlFileNameLength);
            if ((buffer == null) || (buffer.length < kmlFileNameLength)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            }
            pos += kmlFileNameLength;
            String kmlFilename = new String(buffer, StandardCharsets.UTF_8);
            AppLog.debug("Emu48Parser", "KML file name: " + kmlFilename);

            // read internal header
            buffer = readBytes(stream, 4);
            if ((buffer == null) || (buffer.length < 4)) {
                addMessage("Emu48Parser",ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            }

            // The header must hold at least 20 bytes because the fields read below sit at offsets
            // 4, 8, 12 and 16, and the last one ends at byte 20.
            long headerLength = readUnsignedInt(buffer, 0);
            if (headerLength > (filesize-pos)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            } else if (headerLength < 20) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                return;
            }

            pos += 4;
            buffer = readBytes(stream, (int) headerLength);
            if ((buffer == null) || (buffer.length < headerLength)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            }

            pos += headerLength;
            // Byte 4 is a character code for the calculator model; offsets 8, 12 and 16 give the
            // RAM, port 1 and port 2 sizes in units of 2048 stored bytes.
            byte fileType = buffer[4];
            long ramSize = readUnsignedInt(buffer, 8);
            long portSize = readUnsignedInt(buffer, 12);
            long extendedSize = readUnsignedInt(buffer, 16);
            // report unsupported or only partially supported calculator types
            switch (fileType) {
                case '2':
                    addMessage("Emu48Parser", ObjectTypes.getFormattedString(R.string.Emu48FileFileTypeUnsupported,
                            ObjectTypes.getString(R.string.CalcHP48gII)));
                    break;
                case '6':
                case 'A':
                    addMessage("Emu48Parser", ObjectTypes.getFormattedString(R.string.Emu48FileFileTypeUnsupported,
                            ObjectTypes.getString(R.string.CalcHP38G)));
                    break;
                case 'E':
                    addMessage("Emu48Parser", ObjectTypes.getFormattedString(R.string.Emu48FileFileTypeUnsupported,
                            ObjectTypes.getString(R.string.CalcHP39_40G)));
                    break;
                case 'G':
                    break;
                case 'Q':
                    addMessage("Emu48Parser", ObjectTypes.getFormattedString(R.string.Emu48FileFileTypeUnsupported,
                            ObjectTypes.getString(R.string.CalcHP50G)));
                    break;
                case 'S':
                    addMessage("Emu48Parser", ObjectTypes.getFormattedString(R.string.Emu48FileFileTypePartiallySupported,
                            ObjectTypes.getString(R.string.CalcHP48SX)));
                    break;
                case 'X':
                    addMessage("Emu48Parser", ObjectTypes.getFormattedString(R.string.Emu48FileFileTypeUnsupported,
                            ObjectTypes.getString(R.string.CalcHP49G)));
                    break;
                default:
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileFileTypeUnknown));
                    break;
            }

            // read internal RAM
            if (ramSize == 0) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                return;
            } else if ((ramSize != 32) && (ramSize != 128)) {
                addMessage("Emu48Parser",ObjectTypes.getString(R.string.Emu48FileNotValid));
            }
            boolean forceReset = false;
            if (ramSize > 128) {
                forceReset = true;
                ramSize = 128;
            }
            // Memory is stored one nibble per byte, so 2048 bytes are read for each unit and
            // packNibbles halves them: size 32 reads 65536 bytes and yields a 32768-byte image.
            buffer = readBytes(stream, (int) ramSize*2048);
            if (buffer == null) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                return;
            }
            // A short section is reported but kept, which leaves a shorter packed image.
            if (buffer.length != (ramSize * 2048)) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
            }
            // After a clamped size, the unread rest of the section is still in the stream and the
            // next sections would be misread, so parsing stops here and the ports stay unread.
            if (forceReset) {
                addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                ramData = packNibbles(buffer);
                break;
            }
            ramData = packNibbles(buffer);
            pos += buffer.length;

            // read internal port #1
            if (portSize != 0) {

                // Port 1 follows the same size rules as RAM, except that a size of zero just means
                // the port is absent.
                if ((portSize != 32) && (portSize != 128)) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                }
                if (portSize > 128) {
                    forceReset = true;
                    portSize = 128;
                }
                buffer = readBytes(stream, (int) portSize*2048);
                if (buffer == null) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                    return;
                }
                if (buffer.length != (portSize * 2048)) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                }
                if (forceReset) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                    port1Data = packNibbles(buffer);
                    break;
                }
                port1Data = packNibbles(buffer);
                pos += buffer.length;
            }

            // read extended RAM port #2
            if (extendedSize != 0) {
                long olderExtSize = extendedSize;
                extendedSize = 32;
                while (extendedSize <= 4096) {
                    if (olderExtSize == extendedSize)
                        break;
                    extendedSize <<= 1;
                }
                // Extended sizes above 4096 units are clamped to 4096, which means 8388608 bytes
                // are read, and parsing stops after they are stored; any smaller non-zero size is
                // read as given.
                if (olderExtSize > 4096) {
                    forceReset = true;
                    extendedSize = 4096;
                } else {
                    extendedSize = olderExtSize;
                }
                buffer = readBytes(stream, (int) extendedSize * 2048);
                if (buffer == null) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                    return;
                }
                if (buffer.length != (extendedSize * 2048)) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileTruncated));
                }
                if (forceReset) {
                    addMessage("Emu48Parser", ObjectTypes.getString(R.string.Emu48FileNotValid));
                    port2Data = packNibbles(buffer);
                    break;
                }
                port2Data = packNibbles(buffer);
                pos += buffer.length;
            }

            // remaining data, might be the embedded breakpoints
            long remainingRead = filesize - pos;
            // Leftover bytes only produce a debug log and are never read from the stream.
            if(remainingRead > 0) {
               AppLog.debug("Emu48Parser", String.format("%d bytes remaining in Emu48 fila, might just be the breakpoint structure", remainingRead));
            }
            break;
        }
    }

    /**
     * Ignores a null message, creates the list on first use, and also logs each message at error
     * level under the given tag.
     */
    protected void addMessage(final String tag, final String message) {

        if (message != null) {
            if (messages == null)
                messages = new ArrayList<String>();
            messages.add(message);

            AppLog.error(tag, message);
        }
    }

    /**
     * Each call returns a new stream at the start of the packed extended-port array, or null if
     * that section was not read.
     */
    public InputStream port2Stream() {
        if (port2Data == null)
            return null;
        else
            return new ByteArrayInputStream(port2Data);
    }

    public InputStream ramStream() {
        if (ramData == null)
            return null;
        else
            return new ByteArrayInputStream(ramData);
    }

    /**
     * Null until at least one message has been added.
     */
    public ArrayList<String> getMessages() {
        return messages;
    }
}

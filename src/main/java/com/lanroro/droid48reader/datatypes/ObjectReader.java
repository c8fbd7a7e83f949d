/*
 * A cursor over a nibble range that reads values through an ObjectDecoder. position is an absolute
 * nibble index, while end is a length measured from start. Each read first checks remaining,
 * throwing IllegalAccessException when too few nibbles are left, and moves only when asked.
 * readObject picks a DataObject subclass from the five-nibble tag at the cursor and builds it on
 * all remaining nibbles. An unrecognised tag is followed as an address through the decoder's
 * createObject, with a per-thread set of addresses that keeps a chain from re-entering itself.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

public class ObjectReader {
    // indirect addresses currently being followed on this thread, per decoder
    private static final ThreadLocal<IdentityHashMap<ObjectDecoder, Set<Integer>>> FOLLOWING =
            new ThreadLocal<IdentityHashMap<ObjectDecoder, Set<Integer>>>() {
                @Override
                protected IdentityHashMap<ObjectDecoder, Set<Integer>> initialValue() {
                    return new IdentityHashMap<>();
                }
            };

    /**
     * Returns this decoder's set on the current thread, creating and storing an empty one when
     * none exists.
     */
    private Set<Integer> followedAddresses() {
        IdentityHashMap<ObjectDecoder, Set<Integer>> all = FOLLOWING.get();
        Set<Integer> followed = all.get(source);
        if (null == followed) {
            followed = new HashSet<>();
            all.put(source, followed);
        }
        return followed;
    }
    protected DataObject owner;
    protected ObjectDecoder source;
    protected byte[] data;
    protected int start;
    protected int end;

    // position is absolute
    protected int position;

    /**
     * Example: with start 100, end 20 and position 107, remaining is 13.
     */
    public int remaining() { return end - (position - start); }

    public int getPosition() { return position; }

    public ObjectReader(DataObject owner, ObjectDecoder source, byte[] data, int start, int size) throws IllegalAccessException {
        if (null == source) throw new NullPointerException();
        this.source = source;
        this.owner = owner;
        setData(data, start, size);
    }

    /**
     * The resolveOffset call only validates the whole range; a range the decoder rejects throws
     * here, before the cursor is moved back to start.
     */
    public void setData(byte[] data, int start, int size) throws IllegalAccessException {
        if (null == data) throw new NullPointerException();
        this.data = data;
        this.start = start;
        this.end = size;

        source.resolveOffset(data, start, size);
        rewind();
    }

    /* #########################################################
       Basic access
     */

    public int readTag(boolean advance) throws IllegalAccessException {
        if (remaining() < 5) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, 5));
        }
        int ndx = position;
        int tag = source.readInt32(data, ndx);

        if (advance) {
            position = ndx + 5;
        }

        return tag;
    }

    /**
     * A chunk reached through an address is decoded only when it begins with one of these tags,
     * and each of them also has a case in readObject.
     */
    public static boolean isKnownMarker(final int tag) {
        switch (tag) {
            case 10830:
            case 10513:
            case 10547:
            case 10581:
            case 10615:
            case 10653:
            case 10687:
            case 10796:
            case 11848:
            case 11885:
            case 11038:
                return true;
        }
        return false;
    }

    // Use createObject to generate contained objects if possible
    public DataObject readObject(boolean advance) throws IllegalAccessException {
        if (remaining() < 5) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, 5));
        }
        DataObject obj = null;
        DataObject indirect = null;
        int meta = source.readInt32(data, position);

        switch(meta) {
            // Each constructor starts at the cursor and gets every remaining nibble, and the
            // advance below then uses the length the object reports for itself.
            case 10728:
                obj = new Array(owner, source, data, position, remaining());
                break;
            case 10762:
                obj = new LinkedArray(owner, source, data, position, remaining());
                break;
            case 11848:
                obj = new GlobalName(owner, source, data, position, remaining());
                break;
            case 11677:
                obj = new Program(owner, source, data, position, remaining());
                break;
            case 11004:
                obj = new TaggedObject(owner, source, data, position, remaining());
                break;
            case 11144:
                obj = new LibraryDataObject(owner, source, data, position, remaining());
                break;
            case 10868:
                obj = new ListObject(owner, source, data, position, remaining());
                break;
            case 11178:
                obj = new ExtendedPointer(owner, source, data, position, remaining());
                break;
            case 10970:
                obj = new UnitObject(owner, source, data, position, remaining());
                break;
            case 11038:
                obj = new GraphicObject(owner, source, data, position, remaining());
                break;
            case 11724:
                obj = new ProgramMachineObject(owner, source, data, position, remaining());
                break;
            case 10513:
                obj = new SystemBinaryObject(owner, source, data, position, remaining());
                break;
            case 10830:
                obj = new BinaryInteger(owner, source, data, position, remaining());
                break;
            case 10547:
                obj = new Real(owner, source, data, position, remaining());
                break;
            case 10581:
                obj = new LongReal(owner, source, data, position, remaining());
                break;
            case 10615:
                obj = new ComplexNumber(owner, source, data, position, remaining());
                break;
            case 10653:
                obj = new LongComplexObject(owner, source, data, position, remaining());
                break;
            case 10687:
                obj = new Character(owner, source, data, position, remaining());
                break;
            case 10796:
                obj = new StringObject(owner, source, data, position, remaining());
                break;
            case 11922:
                obj = new XlibName(owner, source, data, position, remaining());
                break;
            case 11072:
                obj = new BackupObject(owner, source, data, position, remaining());
                break;
            case 10902:
                obj = new Directory(owner, source, data, position, remaining(), false);
                break;
            case 10936:
                obj = new AlgebraicObject(owner, source, data, position, remaining());
                break;
            case 11885:
                obj = new EquationObject(owner, source, data, position, remaining());
                break;
            case 11106:
                obj = new Backup(owner, source, data, position, remaining());
                break;
            case 11212:
                obj = new Reserved2(owner, source, data, position, remaining());
                break;
            case 11246:
                obj = new Reserved3(owner, source, data, position, remaining());
                break;
            case 11280:
                obj = new Reserved4(owner, source, data, position, remaining());
                break;
            default:
                // Command and function tags are checked before the tag is treated as an address.
                if (CommandObject.isCommand(meta)) {
                    obj = new CommandObject(owner, source, data, position, remaining());
                } else if (FunctionObject.isKnownFunction(meta)) {
                    obj = new FunctionObject(owner, source, data, position, remaining());
                } else {
                    // For indirects, extract the chunk and try it as an object first
                    ObjectDecoder.ByteChunk chunk = source.createObject(meta);
                    Set<Integer> followed = followedAddresses();
                    // add fails when this address is already being followed on this thread, so a
                    // chain that loops back ends in an ExternalReference instead of recursing.
                    if (null != chunk && followed.add(meta)) {
                        try {
                            ObjectReader reader = new ObjectReader(owner, source,
                                    chunk.bytes, meta, chunk.length);
                            // The nested reader uses the address as its start and the chunk length
                            // as its size; a chunk shorter than five nibbles throws from readTag
                            // here.
                            if (isKnownMarker(reader.readTag(false))) {
                                indirect = reader.readObject(true);
                            }
                        } finally {
                            // The finally block removes the address even when decoding throws, and
                            // an empty set is dropped so the thread's map does not keep the
                            // decoder.
                            followed.remove(meta);
                            if (followed.isEmpty()) {
                                FOLLOWING.get().remove(source);
                            }
                        }
                    } else if (followed.isEmpty()) {
                        // Also clears the empty set that followedAddresses created when
                        // createObject returned null.
                        FOLLOWING.get().remove(source);
                    }

                    obj = indirect;
                    if (null == obj) {
                        obj = new ExternalReference(owner, source, data, position, remaining());
                    }
                }
                break;
        }

        // an indirect reference only occupies its five-nibble address here
        if (advance) {
            // Example: an address at position 200 moves the cursor to 205, whatever the length of
            // the object it points to.
            position += (null == indirect) ? obj.getLength() : 5;
        }

        return obj;
    }

    /**
     * Three nibbles, 0 to 0xFFF.
     */
    public short readNibbleShort(boolean advance) throws IllegalAccessException{
        if (remaining() < 3) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, 3));
        }
        short ans = source.readNibbleWord(data, position);

        if (advance) {
            position += 3;
        }

        return ans;
    }

    /**
     * Reads a single nibble.
     */
    public byte readByte(boolean advance) throws IllegalAccessException {
        if (remaining() < 1) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, 1));
        }
        byte ans = source.readByteAt(data, getPosition());

        if (advance) {
            position++;
        }

        return ans;
    }

    /**
     * Four nibbles, 0 to 0xFFFF.
     */
    public int readInt(boolean advance) throws IllegalAccessException {
        if (remaining() < 4) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, 4));
        }
        int ans = source.readIntWord(data, position);

        if (advance) {
            position += 4;
        }

        return ans;
    }

    /**
     * Two nibbles, 0 to 255.
     */
    public short readShort(boolean advance) throws IllegalAccessException {
        if (remaining() < 2) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, 2));
        }
        short ans = source.readWord(data, position);

        if (advance) {
            position += 2;
        }

        return ans;
    }

    /**
     * Each character takes two nibbles. Example: len 3 needs 6 remaining and advances by 6.
     */
    public String readString(boolean advance, int len) throws IllegalAccessException {
        int remaining = remaining();
        int bytes = len * 2;
        if (remaining < bytes) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, bytes));
        }
        String ans = source.readText(data, position, len);

        if (advance) {
            position += bytes;
        }

        return ans;
    }

    /* ########################################################
       Utility functions for handling data
     */

    public void rewind() {
        position = start;
    }

    /**
     * The limit counts from start, and it may not cut below what was already read. Example: with
     * start 100 and position 110, setLimit(8) throws because 10 nibbles are consumed.
     */
    public void setLimit(int limit) throws IllegalAccessException {
        if (position - start > limit || limit < 0) {
            throw new IllegalAccessException(
                    ObjectTypes.getString(R.string.UnableToTruncateTheStream));
        }
        end = limit;
    }

    /**
     * Example: with 12 remaining, truncate(5) leaves 7; drop must lie between 0 and remaining.
     */
    public void truncate(int drop) throws IllegalAccessException {
        if (remaining() < drop || drop < 0) {
            throw new IllegalAccessException(
                    ObjectTypes.getString(R.string.UnableToTruncateTheStream));
        }
        end -= drop;
    }

    /**
     * Checks only that length lies between 0 and remaining; the cursor does not move.
     */
    public void checkLength(int length, String name) throws IllegalAccessException {
        if (length > remaining()) {
            throw new IllegalAccessException(ObjectTypes.getFormattedString(
                    R.string.ObjectInternalLengthOverrun, name, length, remaining()));
        }
        if (length < 0) {
            throw new IllegalAccessException(ObjectTypes.getFormattedString(
                    R.string.ObjectInternalLengthUnderrun, name, length));
        }
    }

    /**
     * With advance set the tag is consumed before it is compared, so the cursor has moved even
     * when the ObjectException is thrown.
     */
    public void expectProlog(int expected, String name, boolean advance)
            throws ObjectException, IllegalAccessException {
        int actual = readTag(advance);
        if (actual != expected) {
            throw new ObjectException(String.format(
                    ObjectTypes.getString(R.string.MismatchedProlog),
                    name, actual, expected));
        }
    }

    /**
     * A negative length moves back, but never before start. Example: at start+10, skip(-10) is
     * allowed and skip(-11) throws.
     */
    public void skip(int length) throws IllegalAccessException {
        if (remaining() < length || start - position > length) {
            throw new IllegalAccessException(String.format(
                    ObjectTypes.getString(R.string.StreamAccessFault),
                    position, length));
        }
        position += length;
    }
}

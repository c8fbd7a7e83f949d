package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

/**
 * Root group for system RAM. Its children are the home directory, the stack and the temporary
 * objects, in that order. Each is added only when its start pointer is below its end pointer.
 */
public class SystemRam extends MemoryGroup {

    public SystemRam(final ObjectDecoder decoder,final byte[] content, final int pos,
                     final int size) {

        super(ObjectTypes.getString(R.string.SystemRam), decoder, decoder, content, pos, size);
        this.hasContents = false;

        try {

            //Validate the block before reading the pointer table
            decoder.resolveOffset(content,pos,size);

            //read the home directory start
            int ptr = decoder.readInt32(content,pos + 0x711);
            //read the home directory end
            int ptrEnd = decoder.readInt32(content,pos + 0x716);
            //see if the pointers are valid
            if(ptr < ptrEnd) {
                //component is a home directory
                DataObject child =  new Directory(this, decoder, content, ptr, ptrEnd - ptr,true);
                child.setName(ObjectTypes.getString(R.string.DisplayNameHomeDirectory));
                //Add the node
                children.add(child);
            } else {
                log("SystemRam", ObjectTypes.getFormattedString(R.string.ObjectAddressesNotValid, ObjectTypes.getString(R.string.DisplayNameHomeDirectory)));
            }

            //parser for the stack
            ptr = decoder.readInt32(content,pos + 0x6f8);
            // Children are added in read order: home directory, then stack, then temporary
            // objects.
            ptrEnd = decoder.readInt32(content,pos + 0x6fd);
            //see if the pointers are valid
            if(ptr < ptrEnd) {
                //write a stack component at that position
                DataObject child = new StackObject(this, decoder, content, ptr, ptrEnd - ptr);
                //Add the node
                children.add(child);
            } else {
                log("SystemRam", ObjectTypes.getFormattedString(R.string.ObjectAddressesNotValid, ObjectTypes.getString(R.string.DisplayNameStack)));
            }

            //parser for the temporary objects
            ptr = decoder.readInt32(content,pos + 0x6e9);
            ptrEnd = decoder.readInt32(content,pos + 0x6ee);
            //see if the pointers are valid
            if(ptr < ptrEnd) {
                //write a temporary objects component at that position
                DataObject child = new TemporaryObjects(this, decoder, content, ptr, ptrEnd - ptr);
                //Add the node
                children.add(child);
            } else {
                log("SystemRam", ObjectTypes.getFormattedString(R.string.ObjectAddressesNotValid, ObjectTypes.getString(R.string.DisplayNameTemporaryObjects)));
            }

        } catch (IllegalAccessException e) {
            log("SystemRam",e.getMessage());
        }

    }


    /**
     * Decodes and validates the systemRAM header
     * @param decoder
     * @param content
     * @param pos
     * @throws ObjectException
     * @throws IllegalAccessException
     */
    static void validateHeader(final ObjectDecoder decoder, final byte[] content, final int pos)
            throws ObjectException,IllegalAccessException  {

        // Checked layout: a signature at offset 0, two mask values at 5 and 10, and one byte at
        // 15. Any mismatch throws instead of logging.
        final int RamSignatureValue = 0x000a5c3f;

        int ramSignature = decoder.readInt32(content,pos + 0);
        //Check the signature
        if(ramSignature != RamSignatureValue) {
            throw new ObjectException(String.format(ObjectTypes.getString(R.string.InvalidRamIdValue),ObjectTypes.getString(R.string.SystemRam), ramSignature));
        }

        int valueA = decoder.readInt32(content,pos + 5);
        int valueB = decoder.readInt32(content,pos + 10);
        byte valueC = decoder.readByteAt(content,pos + 15);

        // All three values must match exactly, and the message reports all three.
        if(valueA != 0x000c0000 ||
                valueB != 0x000c0000 ||
                valueC != 0x0C) {
            throw new ObjectException(String.format(ObjectTypes.getString(R.string.InvalidRamMasks), ObjectTypes.getString(R.string.SystemRam), valueA,valueB,valueC));
        }

    }

    /**
     * Gets the header value for the systemRAM object to use when exporting
     * @return
     */
    public static byte[] getHeaderBytes() {
        // Export header. The first four bytes are the signature 0x000a5c3f in low-byte-first
        // order: 3f 5c 0a 00. A new array is returned on each call.
        byte value[] = {(byte) 0x3f,(byte) 0x5c,(byte) 0x0a,(byte) 0x00,
                (byte) 0xc0,(byte) 0x00,(byte) 0x00,(byte) 0xcc};
        return value;
    }


    /**
     * Always null, so callers must handle having no export bytes.
     */
    @Override
    public byte[] getBytes() {
        //No export for system ram
        return null;
    }
}

package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.util.Collections;

/**
 * Directory object. After the final reverse, the directory's own header entry comes first,
 * followed by the entries in the reverse of their stored order.
 */
public class Directory extends MemoryGroup {

    public Directory(final DataObject parent, ObjectDecoder decoder, final byte[] content, final int pos, final int numberSize, boolean force) {
        super("",parent, decoder, content, pos, numberSize);
        this.size = 15;
        this.hasContents =  false;
        DataObject directoryHeader = null;
        //A forced directory is not marked valid
        if(force) this.valid = false;

        try {
            //Alias the reader
            ObjectReader r = new ObjectReader(this, decoder, content, pos, numberSize);

            //CHECK for the leadin marker
            r.expectProlog(10902,ObjectTypes.getString(R.string.TypeNameDirectory),true);

            //Read the header
            if(force) {
                //Skip the header entries, 13 nibbles each
                int dirEntries = r.readNibbleShort(true) * 13;
                r.skip(dirEntries);
            } else {
                //Just skipping 3 nibbles.
                r.skip(3);
            }

            //Offset to the directory's own entry, less the tag length
            int forced_instanceGCS = r.readTag(true) - 5;

            // A tag of 0 gives -5 after the subtraction, which means no allocated length. In that
            // case only the length is trimmed and no entries are read.
            boolean gaveAllocatedLength = (forced_instanceGCS != -5);
            if(gaveAllocatedLength)
            {
                //Check to see if the remaining extents can handle this object size
                r.checkLength(forced_instanceGCS, "Directory");

                //Start of the directory's own entry
                int dirEnd = r.getPosition() + forced_instanceGCS;
                //Create a separate reader for that entry
                ObjectReader ri = new ObjectReader(this, decoder, content, dirEnd, r.remaining() - forced_instanceGCS);

                //Limit the main reader to the entries before it
                r.truncate(r.remaining() - forced_instanceGCS);
                //Render this directory header
                directoryHeader = readEntry(ri);
                //Subtract any bytes which were left after reading the header entry
                this.length -= ri.remaining();

                // After truncation, the next tag is expected to be 0. A nonzero value is only
                // logged, and parsing continues.
                int endPointer = r.readTag(true);
                if(endPointer != 0) log("Directory",String.format(ObjectTypes.getString(R.string.UnexpectedFieldValue),String.valueOf(endPointer),String.valueOf(0)));

                //Load the remainder of the instance as directory entries
                while(r.remaining() > 0) {
                    //Read the entry header
                    short entryLength = r.readShort(false);
                    //Create these entries
                    DataObject entry = readEntry(r);
                    //add this entry
                    children.add(entry);
                    //Validate the directory length
                    int tagDataField = entry.getLength() + (entryLength+2)*2;
                    // Expected tag value is the entry length + (name length + 2) * 2. For example,
                    // an entry of 20 with a 3-character name gives 20 + 10 = 30. With no name it
                    // gives 20 + 4 - 2 = 22.
                    if(entryLength == 0) tagDataField -= 2;
                    int tagDefinedField = r.readTag(true);

                    // A mismatch is only logged, and the loop carries on with the next entry.
                    if(tagDataField != tagDefinedField) {

                            log("Directory",String.format(ObjectTypes.getString(R.string.ObjectInternalLengthMismatch),ObjectTypes.getString(R.string.TypeNameDirectory),tagDefinedField,tagDataField));

                    }
                }
            } else
            {
                this.length -= r.remaining();
            }

        } catch (IllegalAccessException | ObjectException e) {
            // An exception stops the entry loop. Entries read so far are kept, and the header is
            // still inserted if it was read.
            log("Directory",e.getMessage());
        }

        //If we could label the directory header, insert it to the objectTree
        if(directoryHeader != null) {
            // Appended last so that the reverse below puts it first.
            this.children.add(directoryHeader);
        }


        //And for completeness, reverse the directory list
        Collections.reverse(this.children);
    }

    /**
     * Reads a single directory entry from the specified buffer
     * @param r
     * @return
     * @throws IllegalAccessException
     */
    DataObject readEntry(ObjectReader r) throws IllegalAccessException
    {
        // The name stays empty when the stored length is zero or negative.
        String entryName = "";

        //Get the length of this entry's name
        short entryLengthDefined = r.readShort(true);

        //If this entry has a name
        if(entryLengthDefined > 0)
        {
            // The name is checked as twice its character count, so 4 characters need 8.
            r.checkLength(entryLengthDefined*2,ObjectTypes.getString(R.string.TypeNameDirectory));
            entryName = r.readString(true, entryLengthDefined);
            //The name length is repeated after the name
            short entryNameLengthRepeat = r.readShort(true);
            //Validate the repeated length
            if(entryLengthDefined != entryNameLengthRepeat) {
                // The first length has already been used to read the name. A differing repeat is
                // only logged.
                log("Directory",String.format(ObjectTypes.getString(R.string.MismatchedDualLengths),
                        ObjectTypes.getString(R.string.TypeNameDirectory),
                        entryLengthDefined,
                        entryNameLengthRepeat));
            }

        }
        //Resolve this entry
        DataObject entryReferenced = r.readObject(true);
        //Name this entry
        entryReferenced.setName(entryName);
        //Unnamed directories are flagged
        if(entryName.equals("")) {
            // Exact class match, so only plain Directory entries without a name are flagged, not
            // subclasses.
            if(entryReferenced.getClass().equals(Directory.class))
            {
                entryReferenced.setFlagged(true);
            }
        }

        return entryReferenced;
    }

    @Override
    public byte[] getBytes() {
        return super.getBytes();
    }
}

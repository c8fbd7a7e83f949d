/*
 * Reads a program-machine object: it checks the prolog, reads a five-nibble length and checks that
 * the rest fits, then sets the length to cover the prolog plus that count. valid stays false, and
 * on any failure the message is logged and the length keeps the size handed in.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

public class ProgramMachineObject extends DataObject {
    public ProgramMachineObject(DataObject parent, ObjectDecoder source,
                                byte[] data, int start, int size) {
        super(ObjectTypes.getString(R.string.DisplayNameProgramMachine), parent, source, data, start, size);

        valid = false;
        this.size = 25;
        hasContents = false;

        // a prolog, then a length that counts its own five nibbles
        try {
            ObjectReader reader = new ObjectReader(this, source, data, start, size);
            reader.expectProlog(11724, ObjectTypes.getString(R.string.TypeNameProgramMachine), true);
            int len = reader.readTag(true);
            reader.checkLength(len - 5, ObjectTypes.getString(R.string.TypeNameProgramMachine));
            // Example: len 20 is checked as 15 remaining nibbles and gives a length of 25.
            this.length = 5 + len;
        } catch (ObjectException | IllegalAccessException e) {
            log("Program Machine", e.getMessage());
        }
    }
}

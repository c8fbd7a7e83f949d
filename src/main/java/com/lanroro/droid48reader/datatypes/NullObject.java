/*
 * Empty placeholder with no type name, parent, content or extent; never valid and always reported
 * as a root.
 */
package com.lanroro.droid48reader.datatypes;

public class NullObject extends DataObject {

    public NullObject() {
        super(null,null,null, null,0,0);
        this.valid = false;
        this.hasContents = false;
    }

    @Override
    public boolean isRoot() {
        return true;
    }
}

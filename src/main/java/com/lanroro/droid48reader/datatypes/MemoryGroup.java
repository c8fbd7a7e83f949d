/*
 * Base for objects that own a list of child objects. Release passes down to each child before the
 * group clears its own list. collectChildren flattens the tree: it skips flagged children but
 * descends into flagged, marked composites, up to a depth limit.
 */
package com.lanroro.droid48reader.datatypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MemoryGroup extends DataObject {

    protected ArrayList<DataObject> children;

    protected MemoryGroup(final String name, final DataObject parent, final ObjectDecoder source, final byte[] bytes, final int start, final int length) {

        super(name, parent, source, bytes, start, length);

        children = new ArrayList<>();

    }

    @Override
    public void release() {

        // Iterating over a copy keeps the loop valid if a child's release changes the list.
        for (DataObject obj : children.toArray(new DataObject[]{})) {
            obj.release();
        }

        children = null;

        super.release();

    }


    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isRoot() {
        return children.isEmpty();
    }

    @Override
    protected DataObject[] collectChildren(boolean immediate, int depth) {

        // Each descent lowers depth by one, so depth 1 returns this level only and flagged
        // composites add nothing; a negative depth never reaches zero, so there is no limit.
        if (depth == 0) {
            return new DataObject[]{};
        }

        final List<DataObject> resultList;

        if (immediate) {
            // Immediate mode returns every child, ignoring flags.
            resultList = children;
        } else {

            resultList = new ArrayList<>();

            for (DataObject obj : children) {

                if (!obj.isFlagged()) {
                    resultList.add(obj);
                } else if (obj.isComposite() && obj.isMarked()) {
                    Collections.addAll(resultList, obj.collectChildren(false, depth - 1));
                }
            }

        }

        return resultList.toArray(new DataObject[]{});

    }

}

/*
 * Base for every decoded object: it records a nibble range (offset, length) inside a shared byte
 * array and the ObjectDecoder that reads it, and registers itself with that decoder at
 * construction to get an id. Messages from log and addLines collect in lines until drainLines
 * hands them out. getText, getBytes and getDataValue read through the decoder, and release drops
 * the array, the lines and the parent.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.AppLog;
import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.util.ArrayList;

/**
 * Base class for data representation
 */
public abstract class DataObject {
    protected ArrayList<String> lines;

    /**
     * With precede set, the whole list goes in front and keeps its own order; a null list is
     * ignored.
     */
    public void addLines(ArrayList<String> anyLines, boolean precede) {
        if (null == anyLines)
            return;
        if (precede)
            lines.addAll(0, anyLines);
        else
            lines.addAll(anyLines);
    }
    protected void setName(String newName) {
        if (null != newName)
            name = newName;
    }
    /**
     * Null bodies are dropped; any other message is both kept for drainLines and sent to the app
     * log.
     */
    protected void log(String tag, String body) {
        if (null != body) {
            lines.add(body);

            AppLog.warning(tag, body);
        }
    }

    /**
     * Subclasses supply children by overriding collectChildren; this base returns an empty array
     * whatever immediate is.
     */
    public DataObject[] getChildren(boolean immediate) {
        return collectChildren(immediate, 2);
    }
    protected DataObject[] collectChildren(boolean immediate, int depth) {
        // by default, no children
        DataObject[] ans = new DataObject[0];
        return ans;
    }

    /**
     * Zero means the object was built without a decoder, because register never hands out 0.
     */
    private long uniqueId;
    private boolean flagged;
    private boolean marked;

    public boolean isComposite() { return false; }
    public boolean isRoot() { return false; }
    public boolean isFlagged() {
        return flagged;
    }
    public boolean isMarked() {
        return marked;
    }
    public boolean isValid() {
        return valid;
    }
    protected void setFlagged(boolean flag) {
        flagged = flag;
    }
    protected void setMarked(boolean flag) {
        marked = flag;
    }

    /**
     * Returns -1 when there is no array, the length is zero or the decoder's resolveOffset rejects
     * the range. Otherwise it returns the decoder's checksum over length nibbles starting at
     * offset.
     */
    public int getDataValue() {
        int ans = -1;

        if (null != data && length != 0) {
            try {
                ans = source.computeChecksum(data, offset, length);
            } catch (IllegalAccessException e) {
                // keep the default value
            }
        }

        return ans;
    }

    public String getName() { return name; }

    protected boolean isTextValid;
    protected String contentsText;
    protected boolean hasContents;

    /**
     * Null tells callers that this type carries no contents text at all, which is not the same as
     * empty or invalid text.
     */
    public String getText() {
        if (! hasContents) return null;

        return getDisplayText();
    }

    /**
     * Until a subclass sets isTextValid, the InvalidContents string is shown, even though
     * contentsText starts as NoContents.
     */
    protected String getDisplayText() {
        if (! isTextValid) {
            return ObjectTypes.getString(R.string.InvalidContents);
        } else {
            return contentsText;
        }
    }

    protected String name;
    protected byte[] data;
    protected int offset;
    protected int length;
    private DataObject parent;
    protected ObjectDecoder source;
    protected boolean valid;
    /**
     * -1 until a subclass assigns its own value.
     */
    protected int size;

    public byte[] getBytes() {
        // Null unless there is at least one nibble at a non-negative offset.
        if (null != source && data != null && length > 0 && offset >= 0) {
            try {
                return source.readByteArray(data, offset, length);
            } catch (IllegalAccessException e) {
                // fall through to null
            }
        }
        return null;
    }

    public DataObject getParent() {
        return parent;
    }

    public int getLength() {
        return length;
    }

    public int getSize() { return size; }

    /**
     * A zero id means no decoder was given to the constructor, so no decoder's findObject can
     * reach this object.
     */
    public long getUniqueId() {
        if (0 == uniqueId) {
            AppLog.warning(getClass().getSimpleName(), "Retrieving a unique ID of 0");
        }
        return uniqueId;
    }

    /* #################################################
        Object Construction
     */

    protected DataObject(String name, DataObject parent, ObjectDecoder source,
                         byte[] data, int offset, int length) {
        lines = new ArrayList<>();
        if (null == name) name = "";
        this.name = name;
        this.offset = offset;
        this.data = data;
        this.length = length;
        this.source = source;
        this.parent = parent;
        this.flagged = false;
        this.marked = false;
        this.valid = true;
        size = -1;

        hasContents = true;
        isTextValid = false;
        contentsText = ObjectTypes.getString(R.string.NoContents);

        // Registration comes last here, but it still runs before any subclass constructor body, so
        // the decoder's map holds this object while the subclass is still setting its fields.
        this.uniqueId = (null == source)? 0 : source.register(this);
    }

    /* ###############################################
        Memory Maintenance
     */

    public void release() {
        // After release, lines is null, so log, addLines and drainLines must not be called again.
        lines = null;
        data = null;
        parent = null;
    }

    public String[] drainLines() {
        // Each message comes out once and in the order it was logged, because the list is cleared
        // after copying.
        String[] messages = new String[0];
        messages = lines.toArray(messages);
        lines.clear();
        return messages;
    }
}

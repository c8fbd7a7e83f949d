/*
 * Decodes a unit object into one text, a value joined to its unit by an underscore. After the
 * prolog, a leading value object is read and its text pushed on a string stack. The following tags
 * form a postfix expression: operand tags push text (inline character and string objects, or
 * referenced objects resolved through the decoder) and each operator tag pops two entries and
 * pushes their combination. Reading stops at the epilog tag, at the end of the window or after the
 * underscore operator; the result is accepted only if exactly one entry remains and the underscore
 * was seen, after which the epilog is read and checked.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.util.EmptyStackException;
import java.util.Stack;

public class UnitObject extends MemoryGroup {



    public UnitObject(DataObject parent, final ObjectDecoder decoder, final byte[] content, final int pos, final int size) {
        super(ObjectTypes.getString(R.string.TypeNameUnit), parent, decoder, content, pos, size);
        this.size = 13;

        try {
            ObjectReader r = new ObjectReader(this, decoder, content, pos, size);

            //Expect tag format error, report
            r.expectProlog(10970,ObjectTypes.getString(R.string.TypeNameUnit),true);

            //Stack to store tag values
            Stack<String> exprstack = new Stack<>();
            // Set only by the underscore operator; it both ends the loop and is required for the
            // result to be accepted.
            boolean done = false;

            //load the unit value
            DataObject vo = r.readObject(true);
            //Attach this numeric value to the reference
            children.add(vo);

            // A value without text still gets a placeholder pushed, so the expression can be
            // evaluated and the stack count stays right.
            String value = vo.getText();
            if(value == null) {
                value = ObjectTypes.getString(R.string.NoContents);
                log("Unit", ObjectTypes.getFormattedString(R.string.UnitValueUnavailable, ObjectTypes.getString(R.string.TypeNameUnit)));
            }
            exprstack.push(value);

            //Peek at the next tag
            int nextTag = r.readTag(false);

            // An operator meeting fewer than two entries throws EmptyStackException, which ends
            // the loop with its tag unconsumed; the pop leaves the stack empty, so the check below
            // rejects the result and the epilog read then meets the operator tag instead.
            try {
                // Worked trace: value 3, then operands m and s, then division and underscore give
                // the stack [3], [3,m], [3,m,s], [3,m/s], and finally 3_m/s with done set.
                while(r.remaining() > 0 && nextTag != 0x312B && !done)
                {
                    //The unit expression is stored in RPN order
                        switch(nextTag)
                        {
                            case 0x10b68: //Division
                            {

                                // The first pop is the right operand and the second the left, so
                                // nm/dn keeps the order in which they were stored.
                                String dn = exprstack.pop();
                                String nm = exprstack.pop();
                                exprstack.push(nm + "/" + dn);
                                //Consume the operator
                                r.readTag(true);
                                break;
                            }
                            case 0x10b5e: //Multiplication
                            {

                                String dn = exprstack.pop();
                                String nm = exprstack.pop();
                                exprstack.push(nm + "*" + dn);
                                //Consume the operator
                                r.readTag(true);
                                break;
                            }
                            case 0x10b72: //Power
                            {
                                String en = exprstack.pop();
                                String nm = exprstack.pop();
                                exprstack.push(nm + "^" + en);
                                //Consume the operator
                                r.readTag(true);
                                break;
                            }
                            case 0x10b7c: //Concatenation
                            {
                                String en = exprstack.pop();
                                String nm = exprstack.pop();
                                exprstack.push(nm + en);
                                //Consume the operator
                                r.readTag(true);
                                break;
                            }
                            case 0x10b86: //Underscore, joins value and unit
                            {
                                // done is set before popping, so the loop ends after this operator
                                // even if a pop fails below.
                                done = true;
                                String en = exprstack.pop();
                                String nm = exprstack.pop();
                                exprstack.push(nm + "_" + en);
                                //Consume the operator
                                r.readTag(true);
                                break;
                            }

                            //embedded objects
                            case 0x29bf: //Character
                            {
                                Character o = (Character) r.readObject(true);
                                exprstack.push(o.getName());
                                break;
                            }
                            case 0x2a2c: //String
                            {
                                StringObject o = (StringObject) r.readObject(true);
                                exprstack.push(o.getName());
                                break;
                            }

                            //Referenced object
                            default:
                                //Try to find the prolog
                                ObjectDecoder.ByteChunk chunkEntry = decoder.createObject(nextTag);
                                // Stays null when the decoder yields no chunk for this address or
                                // when the prolog found there is not one isHandledTag accepts.
                                DataObject unitEntry = null;
                                //Nothing to read, treat as invalid
                                if(chunkEntry != null) {
                                    //resolve this object, and attempt to get it's prolog
                                    ObjectReader tgList = new ObjectReader(this, decoder, chunkEntry.bytes, nextTag, chunkEntry.length);
                                    // Peeks the prolog at the referenced address without consuming
                                    // it, so readObject below can still read the whole object from
                                    // there.
                                    int prolog = tgList.readTag(false);
                                    //Can this prolog be handled by us?
                                    if(isHandledTag(prolog)) {
                                        unitEntry = tgList.readObject(true);
                                    }
                                 }

                                 // When the reference cannot be resolved, the object is read
                                 // inline from the unit's own stream so the stream still advances
                                 // past it, and an invalid-contents marker stands in for its text.
                                 String unitText;
                                 //Add a log warning, of this type was unhandled
                                 if(unitEntry == null) {

                                    //Read the object from the original source
                                    r.readObject(true);
                                    log("Unit",ObjectTypes.getFormattedString(R.string.UnhandledUnitProlog, nextTag, ObjectTypes.getString(R.string.TypeNameUnit)));
                                    unitText = ObjectTypes.getString(R.string.InvalidContents);

                                 } else {

                                     //Consume the reference
                                     r.readTag(true);
                                     // Only the reference tag is consumed from the unit's stream;
                                     // the text comes from the object decoded at the referenced
                                     // address.
                                     unitText = unitEntry.getName();

                                 }

                                exprstack.push(unitText);
                        }

                    nextTag = r.readTag(false);

                }
            } catch (EmptyStackException e) {
            }

            //Validate
            if(exprstack.size() == 1 && done) {
                this.contentsText = this.name = exprstack.pop();
                this.isTextValid = true;
            } else {
                this.contentsText = this.name = ObjectTypes.getString(R.string.InvalidContents);
                log("Unit",String.format(ObjectTypes.getString(R.string.ObjectCorruptContents),ObjectTypes.getString(R.string.TypeNameUnit)));
            }

            //Read the epilog
            nextTag = r.readTag(true);

            //Verify the termination
            if(nextTag != 0x312B) {
                // Reached when the tag after the expression is not the epilog, for example a stray
                // tag after the underscore or an operator whose pops failed; it is only logged and
                // does not undo an accepted result.
                log("Unit",String.format(ObjectTypes.getString(R.string.MismatchedEpilog),
                        ObjectTypes.getString(R.string.TypeNameUnit),
                        nextTag,
                        0x312B));
            }

            this.length -= r.remaining();


        } catch (IllegalAccessException | ObjectException e) {
            log("Unit",e.getMessage());
        }

    }

    /**
     * Accepts exactly five prologs, two of which are the character and string prologs also handled
     * inline in the loop; any other referenced type falls back to inline reading.
     */
    public boolean isHandledTag(int prolog)
    {
        switch(prolog)
        {
            case 0x2911:
            case 0x2933:
            case 0x29bf:
            case 0x2a2c:
            case 0x2a4e:
                return true;
        }
        return false;
    }
}

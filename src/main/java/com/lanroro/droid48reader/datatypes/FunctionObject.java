/*
 * Turns a single address tag into a function name for display. A static table, filled once when
 * the class loads, maps each known address to its name. The constructor reads one tag from its
 * window, looks it up there and uses the hit as both name and contents text, while isKnownFunction
 * answers the same lookup for callers deciding whether a tag is a function before building one. An
 * address missing from the table raises an ObjectException that the constructor catches and logs,
 * so the text is not marked valid.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;
import com.lanroro.droid48reader.TypedSparseArray;

public class FunctionObject extends DataObject {

    //Function names by address
    private static final TypedSparseArray<String> functionNames = new TypedSparseArray<>();

    static {
        // Keys must match the tag read from content exactly; a neighbouring address does not
        // resolve, so any new function needs its exact address added here.
        functionNames.put(104219,"UVAL");
        functionNames.put(104305,"UBASE");
        functionNames.put(107518,"IFTE");
        functionNames.put(108760,"=");
        functionNames.put(108949,"NEG");
        functionNames.put(109087,"ABS");
        functionNames.put(109166,"CONJ");
        // Symbol names use Unicode escapes, here the Greek small pi, so the source file itself
        // stays ASCII.
        functionNames.put(109245,"\u03C0");
        functionNames.put(109279,"MAXR");
        functionNames.put(109313,"MINR");
        functionNames.put(109347,"e");
        functionNames.put(109381,"i");
        functionNames.put(109415,"+");
        functionNames.put(109833,"-");
        functionNames.put(110062,"*");
        functionNames.put(110341,"/");
        functionNames.put(110637,"^");
        functionNames.put(111050,"XROOT");
        functionNames.put(111224,"INV");
        functionNames.put(111323,"ARG");
        functionNames.put(111402,"SIGN");
        // The square root sign, written as a Unicode escape.
        functionNames.put(111476,"\u221A");
        functionNames.put(111654,"SQ");
        // Trigonometric functions
        functionNames.put(111788,"SIN");
        functionNames.put(111877,"COS");
        functionNames.put(111966,"TAN");
        // Hyperbolic functions
        functionNames.put(112055,"SINH");
        functionNames.put(112134,"COSH");
        functionNames.put(112213,"TANH");
        // Inverse functions
        functionNames.put(112292,"ASIN");
        functionNames.put(112431,"ACOS");
        functionNames.put(112540,"ATAN");
        // Inverse hyperbolics
        functionNames.put(112619,"ASINH");
        functionNames.put(112688,"ACOSH");
        functionNames.put(112802,"ATANH");
        // Log functions
        functionNames.put(112901,"EXP");
        functionNames.put(112975,"LN");
        functionNames.put(113094,"LOG");
        functionNames.put(113213,"ALOG");
        functionNames.put(113292,"LNP1");
        functionNames.put(113346,"EXPM");
        // MATH
        functionNames.put(113410,"!");         // Factorial
        functionNames.put(113517,"IP");        // Integer part
        functionNames.put(113571,"FP");        // Fractional part
        functionNames.put(113625,"FLOOR");
        functionNames.put(113679,"CEIL");
        functionNames.put(113733,"XPON");      // Exponent
        functionNames.put(113777,"MAX");
        functionNames.put(113891,"MIN");
        functionNames.put(114005,"RND");
        functionNames.put(114129,"TRNC");
        functionNames.put(114253,"MOD");          // Modulo (Remainder)
        functionNames.put(114332,"MANT");         // Mantissa
        functionNames.put(114376,"D\u2192R");         // Degrees to radians
        functionNames.put(114420,"R\u2192D");         // Radians to degrees
        // Percent operators
        functionNames.put(114784,"%");
        functionNames.put(114903,"%T");
        functionNames.put(115017,"%CH");
        functionNames.put(115190,"COMB"); // Combinations
        functionNames.put(115254,"PERM"); // Permutations
        //Complex numbers
        functionNames.put(116682,"RE"); // Real part of complex
        functionNames.put(116761,"IM"); // Imaginary part of complex
        // Logicals
        functionNames.put(124803,"AND");
        functionNames.put(124937,"OR");
        functionNames.put(125071,"NOT");
        functionNames.put(125174,"XOR");
        // Comparisons
        functionNames.put(125298,"==");
        // Not-equal, less-or-equal and greater-or-equal are stored as single Unicode symbols.
        functionNames.put(125597,"\u2260");

        functionNames.put(125886,"<");
        functionNames.put(126045,">");

        functionNames.put(126204,"\u2264");
        functionNames.put(126363,"\u2265");

        functionNames.put(126930,"\u2202"); // Derivative
        functionNames.put(127523,"\u222B"); // Integration
        functionNames.put(127689,"\u03A3"); // Summation
        functionNames.put(127987,"|"); // Where
        functionNames.put(128256,"QUOTE");
        functionNames.put(128453,"APPLY");
        functionNames.put(128576,"FCNAPPLY");
        functionNames.put(129771,"_");
        functionNames.put(129885,"RATIO");
    }

    private FunctionObject() {
        super("", null, null,null,0,0);
    }


    /**
     * Handler for FUNCTION objects
     * @param parent The parent of this decoder
     * @param content Underlying array
     * @param pos Address of object start
     * @param length Maximum extents of this object
     */
    public FunctionObject(final DataObject parent, ObjectDecoder decoder, final byte[] content, final int pos, final int length) {
        super("",parent,decoder, content,pos,length);
        // A function reference is never marked valid, even when its address is found.
        this.valid = false;
        this.size = 18;
        this.hasContents = false;

        try {

            //Assume we will read this, despite the length of the current object
            this.length = 5;

            //Read the function address
            int fc = new ObjectReader(this, decoder, content, pos, length).readTag(true);

            String fcText;
            // get yields null for an address that is not in the table, which the check below turns
            // into an error.
            fcText = functionNames.get(fc);

            //Error out when the function is unknown
            if(fcText == null) {
                throw new ObjectException(ObjectTypes.getFormattedString(R.string.UnexpectedFunction, fc));
            }

            this.contentsText = fcText;
            this.name = fcText;
            //Always render...
            this.isTextValid = true;

        } catch (IllegalAccessException | ObjectException e) {
            // Construction still completes after logging, with isTextValid left unset because the
            // assignments above were skipped.
            log("Function",e.getMessage());
        }

    }

    /**
     * Uses the same table as the constructor, so a tag for which this returns true decodes without
     * the unknown-function error; for example 109415 gives true and 109416 gives false.
     */
    public static boolean isKnownFunction(int function)
    {
        return functionNames.get(function) != null;
    }


}

/*
 * Turns a single tag read from an object buffer into a named command by looking it up in a static
 * tag-to-text table. The public constructor reads exactly one tag through ObjectReader. On a match
 * it stores the text as both name and contentsText and sets isTextValid; otherwise it logs an
 * UnexpectedCommand error. The static isCommand method makes the same lookup without building an
 * object, so a caller can test a tag first and construct only on a match. The table is filled once
 * when the class is initialised and is only read afterwards.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;
import com.lanroro.droid48reader.TypedSparseArray;

public class CommandObject extends DataObject {

    /**
     * Shared by every instance and by isCommand, and only the static block below puts entries into
     * it. A command missing here is rejected by the constructor and reported false by isCommand.
     */
    private static final TypedSparseArray<String> commandNames = new TypedSparseArray<>();

    static {
        // Each entry pairs a tag, as returned by ObjectReader.readTag, with the exact text shown
        // for it; for example, a tag of 129927 gives the name DUP. The keys grow strictly from the
        // top of the block to the bottom, so no tag is registered twice. Slotting a new command in
        // at its numeric position keeps that easy to check.
        commandNames.put(103803, "ASR");
        commandNames.put(103835, "RL");
        commandNames.put(103867, "RLB");
        commandNames.put(103899, "RR");
        commandNames.put(103931, "RRB");
        commandNames.put(103963, "SL");
        commandNames.put(103995, "SLB");
        commandNames.put(104027, "SR");
        commandNames.put(104059, "SRB");
        commandNames.put(104091, "R\u2192B");
        commandNames.put(104123, "B\u2192R");

        commandNames.put(104155, "CONVERT");
        commandNames.put(104271, "\u2192UNIT");
        commandNames.put(104357, "UFACT");
        commandNames.put(104439, "TIME");
        commandNames.put(104466, "DATE");
        commandNames.put(104493, "TICKS");
        commandNames.put(104520, "WSLOG");
        commandNames.put(104547, "ACKALL");
        commandNames.put(104574, "ACK");
        commandNames.put(104606, "\u2192DATE");
        commandNames.put(104638, "\u2192TIME");
        commandNames.put(104670, "CLKADJ");
        commandNames.put(104702, "STOALARM");
        commandNames.put(104744, "RCLALARM");
        commandNames.put(104776, "FINDALARM");
        commandNames.put(104818, "DELALARM");
        commandNames.put(104850, "TSTR");
        commandNames.put(104882, "DDAYS");
        commandNames.put(104914, "DATE+");

        commandNames.put(106757, "CRDIR");
        commandNames.put(106789, "PATH");
        commandNames.put(106816, "HOME");
        commandNames.put(106843, "UPDIR");
        commandNames.put(106900, "VARS");
        commandNames.put(106927, "TVARS");
        commandNames.put(106969, "BYTES");
        commandNames.put(107196, "NEWOB");
        commandNames.put(107267, "KILL");
        commandNames.put(107294, "OFF");
        commandNames.put(107321, "DOERR");
        commandNames.put(107373, "ERR0");
        commandNames.put(107400, "ERRN");
        commandNames.put(107427, "ERRM");
        commandNames.put(107454, "EVAL");
        commandNames.put(107725, "IFT");
        commandNames.put(107822, "SYSEVAL");
        commandNames.put(107908, "DISP");
        commandNames.put(107940, "FREEZE");
        commandNames.put(107972, "BEEP");
        commandNames.put(108004, "\u2192NUM");
        commandNames.put(108036, "LASTARG");
        commandNames.put(108319, "WAIT");
        commandNames.put(108632, "CLLCD");
        commandNames.put(108659, "KEY");
        commandNames.put(108731, "CONT");

        commandNames.put(114462, "\u2192HMS");
        commandNames.put(114494, "HMS\u2192");
        commandNames.put(114526, "HMS+");
        commandNames.put(114558, "HMS-");
        commandNames.put(114590, "RNRM");
        commandNames.put(114622, "CNRM");
        commandNames.put(114654, "DET");
        commandNames.put(114686, "DOT");
        commandNames.put(114718, "CROSS");
        commandNames.put(114750, "RSD");
        commandNames.put(115129, "RAND");
        commandNames.put(115156, "RDZ");
        commandNames.put(115316, "SF");
        commandNames.put(115413, "CF");
        commandNames.put(115475, "FS?");
        commandNames.put(115552, "FC?");
        commandNames.put(115609, "DEG");
        commandNames.put(115636, "RAD");
        commandNames.put(115663, "GRAD");

        commandNames.put(115690, "FIX");
        commandNames.put(115742, "SCI");
        commandNames.put(115794, "ENG");
        commandNames.put(115846, "STD");
        commandNames.put(115873, "FS?C");
        commandNames.put(116000, "FC?C");
        commandNames.put(116057, "BIN");
        commandNames.put(116084, "DEC");
        commandNames.put(116111, "HEX");
        commandNames.put(116138, "OCT");
        commandNames.put(116165, "STWS");
        commandNames.put(116222, "RCWS");
        commandNames.put(116249, "RCLF");
        commandNames.put(116351, "STOF");
        commandNames.put(116611, "\u2192LIST");
        commandNames.put(116638, "R\u2192C");
        commandNames.put(116828, "SUB");
        commandNames.put(116970, "REPL");
        commandNames.put(117082, "LIST\u2192");
        commandNames.put(117134, "C\u2192R");
        commandNames.put(117176, "SIZE");
        commandNames.put(117428, "POS");
        commandNames.put(117515, "\u2192STR");
        commandNames.put(117542, "STR\u2192");
        commandNames.put(117574, "NUM");
        commandNames.put(117606, "CHR");
        commandNames.put(117638, "TYPE");
        commandNames.put(118312, "VTYPE");
        commandNames.put(118499, "EQ\u2192");
        commandNames.put(118651, "OBJ\u2192");
        commandNames.put(118793, "\u2192ARRY");
        commandNames.put(118930, "ARRY\u2192");

        commandNames.put(119007, "RDM");
        commandNames.put(119174, "CON");
        commandNames.put(119516, "IDN");
        commandNames.put(119698, "TRN");
        commandNames.put(119815, "PUT");
        commandNames.put(120287, "PUTI");
        commandNames.put(120774, "GET");
        commandNames.put(121031, "GETI");
        commandNames.put(122118, "V\u2192");
        commandNames.put(122470, "\u2192V2");
        commandNames.put(122562, "\u2192V3");
        commandNames.put(122954, "INDEP");
        commandNames.put(123006, "PMIN");
        commandNames.put(123038, "PMAX");
        commandNames.put(123070, "AXES");
        commandNames.put(123112, "CENTR");
        commandNames.put(123174, "RES");
        commandNames.put(123216, "*H");
        commandNames.put(123248, "*W");
        commandNames.put(123280, "DRAW");
        commandNames.put(123307, "AUTO");
        commandNames.put(123334, "DRAX");
        commandNames.put(123361, "SCALE");
        commandNames.put(123393, "PDIM");
        commandNames.put(123435, "DEPND");
        commandNames.put(123487, "ERASE");
        commandNames.put(123514, "PX\u2192C");
        commandNames.put(123546, "C\u2192PX");
        commandNames.put(123578, "PICTURE");
        commandNames.put(123605, "LABEL");
        commandNames.put(123632, "PVIEW");
        commandNames.put(123674, "PIXON");
        commandNames.put(123716, "PIXOFF");
        commandNames.put(123758, "PIX?");
        commandNames.put(123800, "LINE");
        commandNames.put(123842, "TLINE");
        commandNames.put(123884, "BOX");
        commandNames.put(123926, "BLANK");
        commandNames.put(123958, "PICT");
        commandNames.put(123990, "GOR");
        commandNames.put(124132, "GXOR");
        commandNames.put(124274, "LCD\u2192");
        commandNames.put(124301, "\u2192LCD");
        commandNames.put(124333, "\u2192GROB");
        commandNames.put(124370, "ARC");
        commandNames.put(124422, "TEXT");
        commandNames.put(124449, "XRNG");
        commandNames.put(124481, "YRNG");

        commandNames.put(124513, "FUNCTION");
        commandNames.put(124545, "CONIC");
        commandNames.put(124609, "PARAMETRIC");
        commandNames.put(124641, "TRUTH");
        commandNames.put(124673, "SCATTER");
        commandNames.put(124705, "HISTOGRAM");
        commandNames.put(124737, "BAR");

        commandNames.put(124769, "SAME");

        commandNames.put(126520, "OLDPRT");
        commandNames.put(126547, "PR1");
        commandNames.put(126574, "PRSTC");
        commandNames.put(126601, "PRST");
        commandNames.put(126628, "CR");
        commandNames.put(126655, "PRVAR");
        commandNames.put(126787, "DELAY");
        commandNames.put(126819, "PRLCD");

        commandNames.put(127283, "RCEQ");
        commandNames.put(127310, "STEQ");
        commandNames.put(127342, "ROOT");

        commandNames.put(129476, "\u2192Q");
        commandNames.put(129513, "\u2192Q\u03c0");
        commandNames.put(129625, "\u2191MATCH");
        commandNames.put(129677, "\u2193MATCH");

        commandNames.put(129927, "DUP");
        commandNames.put(129954, "DUP2");
        commandNames.put(129981, "SWAP");
        commandNames.put(130008, "DROP");
        commandNames.put(130035, "DROP2");
        commandNames.put(130062, "ROT");
        commandNames.put(130089, "OVER");
        commandNames.put(130116, "DEPTH");
        commandNames.put(130148, "DROPN");
        commandNames.put(130175, "DUPN");
        commandNames.put(130202, "PICK");
        commandNames.put(130229, "ROLL");
        commandNames.put(130256, "ROLLD");
        commandNames.put(130283, "CLEAR");

        commandNames.put(130315, "STO\u03a3");
        commandNames.put(130347, "CL\u03a3");
        commandNames.put(130374, "RCL\u03a3");
        commandNames.put(130401, "\u03a3+");
        commandNames.put(130443, "\u03a3-");
        commandNames.put(130470, "N\u03a3");
        commandNames.put(130497, "CORR");
        commandNames.put(130524, "COV");
        commandNames.put(130551, "\u03a3X");
        commandNames.put(130578, "\u03a3Y");
        commandNames.put(130605, "\u03a3X^2");
        commandNames.put(130632, "\u03a3Y^2");
        commandNames.put(130659, "\u03a3X*Y");
        commandNames.put(130686, "MAX\u03a3");
        commandNames.put(130713, "MEAN");
        commandNames.put(130740, "MIN\u03a3");
        commandNames.put(130767, "SDEV");
        commandNames.put(130794, "TOT");
        commandNames.put(130821, "VAR");
        commandNames.put(130848, "LR");

        commandNames.put(130938, "PREDV");
        commandNames.put(130970, "PREDY");
        commandNames.put(131002, "PREDX");
        commandNames.put(131034, "XCOL");
        commandNames.put(131066, "YCOL");
        commandNames.put(131098, "UTPC");
        commandNames.put(131130, "UTPN");
        commandNames.put(131162, "UTPF");
        commandNames.put(131194, "UTPT");
        commandNames.put(131226, "\u03a3COL");
        commandNames.put(131268, "SCL\u03a3");
        commandNames.put(131315, "\u03a3LINE");
        commandNames.put(131342, "BINS");
        commandNames.put(131379, "BARPLOT");
        commandNames.put(131431, "HISTPLOT");
        commandNames.put(131468, "SCATRPLOT");
        commandNames.put(131505, "LINFIT");
        commandNames.put(131542, "LOGFIT");
        commandNames.put(131579, "EXPFIT");
        commandNames.put(131616, "PWRFIT");
        commandNames.put(131678, "BESTFIT");

        commandNames.put(131790, "SINV"); // Inverse
        commandNames.put(131917, "SNEG"); // Negate
        commandNames.put(132044, "SCONJ"); // Conjugate

        commandNames.put(132171, "STO+");
        commandNames.put(132408, "STO-");
        commandNames.put(132620, "STO/");
        commandNames.put(132947, "STO*");
        commandNames.put(133364, "INCR");
        commandNames.put(133546, "DECR");
        commandNames.put(133653, "COLCT");
        commandNames.put(133705, "EXPAN");
        commandNames.put(133757, "RULES");
        commandNames.put(133779, "ISOL");
        commandNames.put(133811, "QUAD");
        commandNames.put(133843, "SHOW");
        commandNames.put(133920, "TAYLR");
        commandNames.put(133952, "RCL");
        commandNames.put(134349, "STO");
        commandNames.put(134501, "DEFINE");

        commandNames.put(134910, "PURGE");
        commandNames.put(135082, "MEM");
        commandNames.put(135129, "ORDER");
        commandNames.put(135420, "CLVAR");
        commandNames.put(135517, "TMENU");
        commandNames.put(135574, "MENU");
        commandNames.put(135649, "RCLMENU");
        commandNames.put(135676, "PVARS");
        commandNames.put(135738, "PGDIR");
        commandNames.put(135770, "ARCHIVE");
        commandNames.put(135996, "RESTORE");
        commandNames.put(136063, "MERGE");
        commandNames.put(136145, "FREE");
        commandNames.put(136237, "LIBS");
        commandNames.put(136264, "ATTACH");
        commandNames.put(136316, "DETACH");

        // Serial commands
        commandNames.put(138869, "XMIT");
        commandNames.put(138901, "SRECV");
        commandNames.put(138933, "OPENIO");
        commandNames.put(138965, "CLOSEIO");
        commandNames.put(138992, "SEND");
        commandNames.put(139044, "KGET");
        commandNames.put(139106, "RECN");
        commandNames.put(139158, "RECV");
        commandNames.put(139190, "FINISH");
        commandNames.put(139217, "SERVER");
        commandNames.put(139244, "CKSM");
        commandNames.put(139276, "BAUD");
        commandNames.put(139308, "PARITY");
        commandNames.put(139340, "TRANSIO");
        commandNames.put(139372, "KERRM");
        commandNames.put(139399, "BUFLEN");
        commandNames.put(139426, "STIME");
        commandNames.put(139458, "SBRK");
        commandNames.put(139485, "PKT");

        commandNames.put(140490, "INPUT");
        commandNames.put(140532, "ASN");
        commandNames.put(140564, "STOKEYS");
        commandNames.put(140616, "DELKEYS");
        commandNames.put(140678, "RCLKEYS");
        commandNames.put(140734, "\u2192TAG");
        commandNames.put(140851, "DTAG");

        // Several texts in this part of the table are registered under more than one tag: THEN
        // under 143098, 145183 and 145320, END under 143317, 145044 and 145081, and the arrow
        // under 143339 and 144577. The mapping therefore only works one way, so code that must
        // reproduce the encoded form has to keep the tag; it cannot recover the tag from the
        // displayed name.
        commandNames.put(143043, "IF");
        commandNames.put(143098, "THEN");
        commandNames.put(143285, "ELSE");
        commandNames.put(143317, "END");
        commandNames.put(143339, "\u2192");
        commandNames.put(143411, "WHILE");
        commandNames.put(143453, "REPEAT");
        commandNames.put(143555, "DO");
        commandNames.put(143597, "UNTIL");
        commandNames.put(143619, "START");
        commandNames.put(143776, "FOR");
        commandNames.put(143948, "NEXT");
        commandNames.put(144256, "STEP");
        commandNames.put(144351, "IFERR");
        commandNames.put(144498, "HALT");
        commandNames.put(144540, "");
        commandNames.put(144577, "\u2192");
        commandNames.put(144894, "\u00bb");
        commandNames.put(144926, "\u00ab");
        commandNames.put(144953, "\u00bb");

        // The apostrophe text is stored under two tags, 144980 and 145017, so two different tags
        // produce the same displayed name.
        commandNames.put(144980, "'");
        commandNames.put(145017, "'");
        commandNames.put(145044, "END");
        commandNames.put(145081, "END");
        commandNames.put(145183, "THEN");
        commandNames.put(145293, "CASE");
        commandNames.put(145320, "THEN");
        commandNames.put(145427, "DIR");
        commandNames.put(145444, "PROMPT");
    }

    /**
     * Builds an instance without any buffer: DataObject gets an empty name, null parent, decoder
     * and buffer, and zero offset and length. No tag is read, so isTextValid is not set here.
     */
    private CommandObject() {
        super("", null, null, null, 0, 0);
        valid = false;
        size = 19;
        hasContents = false;
    }

    /**
     * Reads one command tag from buffer at offset. On success the object is named after the
     * command. On any reader or lookup failure it is still constructed, but it keeps an empty name
     * with isTextValid unset, and the problem goes to the log.
     */
    public CommandObject(DataObject parent, ObjectDecoder decoder, byte[] buffer, int offset, int length) {
        super("", parent, decoder, buffer, offset, length);
        // valid is cleared in both outcomes of this constructor, so isTextValid is the flag that
        // tells a recognised command from a failed one.
        valid = false;
        size = 19;
        hasContents = false;
        try {
            // The recorded length is set to 5 before anything is read and is not adjusted
            // afterwards. The other types here subtract reader.remaining() instead, but this one
            // stays 5 whatever length argument is passed.
            this.length = 5;
            // The reader still receives the caller's length parameter, not the 5 stored above, so
            // it is bounded by the span the caller supplied.
            ObjectReader reader = new ObjectReader(this, decoder, buffer, offset, length);
            // One tag is the whole encoding of a command. Nothing after it is read, so any further
            // data in the span is left to the caller.
            int tag = reader.readTag(true);

            String text = commandNames.get(tag);
            // A tag with no entry raises an ObjectException whose message is the UnexpectedCommand
            // resource formatted with the tag number. It is caught below, so the constructor still
            // returns normally.
            if (text == null) {
                throw new ObjectException(ObjectTypes.getFormattedString(
                        R.string.UnexpectedCommand, tag));
            }
            // Name and contents hold the same string, so the command shows its own text wherever
            // either field is displayed.
            contentsText = text;
            name = contentsText;
            isTextValid = true;
        } catch (IllegalAccessException | ObjectException e) {
            log("Command", e.getMessage());
        }
    }

    /**
     * Returns true exactly when tag has an entry in commandNames, the same test the constructor
     * makes after reading a tag. It reads no buffer and creates nothing.
     */
    public static boolean isCommand(int tag) {
        return commandNames.get(tag) != null;
    }

}

/*
 * Text helpers for the object types. formatBcd turns packed-decimal sign, mantissa and exponent
 * fields into a number string. formatHex renders a long as uppercase hexadecimal with an optional
 * prefix, suffix and zero padding. format is a small printf-style routine that walks its pattern
 * with a four-state machine and hands each conversion to formatArg. No state is kept between
 * calls.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.util.UnknownFormatConversionException;

public class TextFormat {

    /**
     * Fixes the layout at 12 mantissa digits and 3 exponent digits. That gives base 1000 and half
     * 500, so the exponent runs from -499 to 499.
     */
    static String formatBcd(byte sign, long digits, int exponent, String decimal) throws ObjectException {
        return formatBcdDigits(sign, digits, exponent, decimal, 12, 3);
    }

    private static String formatBcdDigits(byte sign, long digits, int exponent, String decimal,
                                          int mantissaDigits, int exponentDigits) throws ObjectException {
        int base = (int) Math.pow(10, exponentDigits);
        int half = base / 2;

        int sgn;
        // Only sign nibbles 0 (positive) and 9 (negative) are accepted; any other value is
        // reported as corrupt.
        if (sign == 0)
            sgn = 1;
        else if (sign == 9)
            sgn = 0;
        else throw new ObjectException(ObjectTypes.getString(R.string.CorruptContents));

        int exp = 0;
        int n = 1;
        // Exponent digits are read lowest nibble first, so 0x123 gives 3 + 2*10 + 1*100 = 123. A
        // nibble above 9 is corrupt.
        for (int i = 0; i < exponentDigits; ++i) {
            int d = (exponent & 0xf);
            exponent >>= 4;
            if (d < 0 || d > 9)
                throw new ObjectException(ObjectTypes.getString(R.string.CorruptContents));
            exp += (d * n);
            n *= 10;
        }
        // Bits left above the three nibbles, or the unused value 500, mark the field as corrupt.
        // Stored values above 500 are ten's complement, so 999 means -1.
        if (exponent != 0 || exp == half)
            throw new ObjectException(ObjectTypes.getString(R.string.CorruptContents));
        if (exp >= half + 1)
            exp -= (2 * half);
        StringBuilder st = new StringBuilder();
        // The lowest nibble is the last digit, so each digit is inserted at the front; mantissa
        // 0x123000000000 becomes the text 123000000000.
        for (int i = 0; i < mantissaDigits; ++i) {
            int d = (int) (digits & 0xfL);
            digits >>= 4;
            if (d < 0 || d > 9)
                throw new ObjectException(ObjectTypes.getString(R.string.CorruptContents));
            d += '0';
            st.insert(0, String.valueOf((char) d));
        }

        int leng = st.length();

        // leng ends as the count of digits up to the last non-zero one, which is 3 for
        // 123000000000. An all-zero mantissa prints 0 whatever the sign.
        for (int lastDigit = st.length() - 1; lastDigit >= 0
                && st.codePointAt(lastDigit) == '0'; --lastDigit)
            --leng;
        if (leng == 0)
            return "0";

        StringBuilder builder;

        // if we have a small exponent, and fewer places used than the exp magnitude,
        // we want to make it look like a pure decimal
        if (exp < 0 && (-exp - 1) <= (mantissaDigits - leng)) {
            // Example: mantissa 123000000000 with exponent -2 passes the test (1 <= 9) and becomes
            // .0123. The significant digits get -exp-1 zeros in front, then the separator, with no
            // 0 before it.
            builder = new StringBuilder();
            builder.append(st.substring(0, leng));
            for (int i = 0; i < -exp - 1; ++i) {
                builder.insert(0, "0");
            }
            builder.insert(0, decimal);
        } else if (exp < mantissaDigits && exp >= 0) {
            // For exponents 0 to 11 the decimal point is placed inside the digits. Trailing zeros,
            // and a bare separator, are then cut off, so mantissa 123 with exponent 0 gives "1.23".
            st.insert(exp + 1, decimal);
            int startPos = st.length();
            for (int i = st.length() - 1; i >= 0; i--) {
                // Only the first code point of decimal is compared while trimming, and reaching it
                // also drops the separator. So exponent 4 turns 12300.0000000 into 12300.
                if (st.codePointAt(i) == decimal.codePointAt(0)) {
                    --startPos;
                    break;
                }
                if (st.codePointAt(i) != '0')
                    break;
                --startPos;
            }
            builder = new StringBuilder();
            builder.append(st.substring(0, startPos));
        } else {
            // Exponents of 12 or more, and negative ones too large for the first test, use
            // scientific form. 123000000000 with exponent 15 gives 1.23E15, and with exponent -20
            // gives 1.23E-20.
            st.insert(1, decimal);
            builder = new StringBuilder();
            builder.append(st.substring(0, leng + 1));
            builder.append('E');
            builder.append(exp);
        }
        if (sgn == 0)
            builder.insert(0, '-');
        return builder.toString();
    }

    // formats a single argument for the %c, %d and %s conversions
    private static String formatArg(char format, Object value) {
        String valueText;
        switch (format) {
            case 'd':
            case 'c':
                valueText = value.toString();
                break;
            case 's':
                valueText = (String) value;
                break;
            default:
                throw new UnknownFormatConversionException("Unhandled format type of " + format);
        }
        return valueText;
    }

    /**
     * Example: value 0x2A with padSize 5 counts 2 digits and writes 2 and A into the last two
     * slots. It then appends the last five characters, giving 0002A between prefix and suffix.
     */
    static String formatHex(String prefix, long value, String suffix, int padSize) {
        StringBuilder builder = new StringBuilder();

        char[] digits = new char[]{'0', '0', '0', '0', '0', '0', '0', '0',
                '0', '0', '0', '0', '0', '0', '0', '0'};

        if (prefix != null)
            builder.append(prefix);

        int digitCount = 0;
        // The sign bit is masked off for counting so that the arithmetic shift reaches zero and
        // the loop ends.
        long filter = 0x7fffffffffffffffL;
        for (long v = value & filter; v != 0; v >>= 4)
            digitCount++;

        if (digitCount == 0)
            builder.appendCodePoint('0');
        else {
            // padSize is clamped to the buffer's 16 characters and raised to the digit count, so
            // digits are never cut off.
            if (padSize > 16)
                padSize = 16;
            if (digitCount > padSize)
                padSize = digitCount;

            // most significant digit first, right-aligned in the 16-character buffer
            int digitStep = 16 - digitCount;
            for (int i = digitCount - 1; i >= 0; --i) {
                byte n = (byte) ((value & (0xfL << (i * 4))) >> (i * 4));
                // For the top nibble the shift by 60 is arithmetic and can leave a negative byte;
                // masking with 0xf restores the digit value.
                n &= 0xf;
                if (n < 10) {
                    digits[digitStep] = (char) (n + '0');
                } else {
                    digits[digitStep] = (char) (n + ('A' - 10));
                }
                digitStep++;
            }

            builder.append(digits, 16 - padSize, padSize);
        }
        if (suffix != null)
            builder.append(suffix);

        return builder.toString();
    }

    private enum FormatState {
        NORMAL,
        FOUND_PERCENT,
        FOUND_ARG_INDEX,
        FOUND_DOLLAR,
    }

    // a small printf-like formatter supporting %c, %d, %s, %% and %n$ argument indexes
    public static String format(String format, Object... args) {

        int formatLength = format.length();
        char[] formatChars = new char[formatLength + 1];
        format.getChars(0, formatLength, formatChars, 0);

        StringBuilder out = new StringBuilder();

        TextFormat.FormatState state = FormatState.NORMAL;
        int stringStart = 0;
        int index = 0;
        int arg = 0;

        char inputChar;
        for (int f = 0; f < formatLength; ++f) {
            inputChar = formatChars[f];
            switch (state) {
                case NORMAL:
                    if (inputChar == '%') {
                        if (f - stringStart > 0)
                            out.append(formatChars, stringStart, f - stringStart);
                        state = FormatState.FOUND_PERCENT;
                    }
                    continue;

                case FOUND_PERCENT:
                    // second % means give the actual % sign
                    if (inputChar == '%') {
                        out.appendCodePoint('%');
                        state = FormatState.NORMAL;
                        stringStart = f + 1;
                        continue;
                    }
                    // digit means find the number and go get the variable
                    if (inputChar >= '1' && inputChar <= '9') {
                        state = FormatState.FOUND_ARG_INDEX;
                        index = inputChar - '0';
                        continue;
                    }
                    out.append(formatArg(inputChar, args[arg]));
                    arg++;
                    state = FormatState.NORMAL;
                    stringStart = f + 1;
                    continue;

                case FOUND_ARG_INDEX:
                    if (inputChar == '$') {
                        state = FormatState.FOUND_DOLLAR;
                        continue;
                    }
                    if (inputChar < '0' || inputChar > '9')
                        throw new UnknownFormatConversionException("The characters $ or 0 through 9 not found, got " + inputChar + " instead.");

                    index = (index * 10 + inputChar - '0');
                    continue;

                case FOUND_DOLLAR:
                    // Arguments are indexed from 1, so %1$ reads args[0].
                    out.append(formatArg(inputChar, args[index - 1]));
                    state = FormatState.NORMAL;
                    stringStart = f + 1;
                    continue;
                default:
                    throw new UnknownFormatConversionException("Unhandled string format parsing state.");
            }
        }

        // Literal text is flushed only in NORMAL state, so a pattern ending inside a specifier,
        // such as a lone trailing %, adds nothing for it.
        if (state == FormatState.NORMAL && formatLength - stringStart > 0) {
            out.append(formatChars, stringStart, formatLength - stringStart);
        }

        return out.toString();
    }

}

package com.adyen.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class Text {

    /**
     * Matches one character that is not an ASCII letter or digit. Replacing all matches with ""
     * keeps only [a-zA-Z0-9], so accented letters are removed as well.
     */
    private static Pattern ALPHANUMERIC_ONLY = Pattern.compile("[^a-zA-Z0-9]");

    final static Map<Character, String> diacriticMap;
    static {
        // Some replacements are longer than the character they replace, e.g. 'ß' to "ss", so
        // output can be longer than input.
        Map<Character, String> map = new HashMap<Character, String>();
        map.put('ü', "ue");
        map.put('ä', "ae");
        map.put('ö', "oe");
        map.put('Ü', "Ue");
        map.put('Ä', "Ae");
        map.put('Ö', "Oe");
        map.put('é', "e");
        map.put('è', "e");
        map.put('ê', "e");
        map.put('ç', "c");
        map.put('ß', "ss");
        map.put('ñ', "n");
        map.put('ï', "i");
        map.put('Ï', "I");
        diacriticMap = Collections.unmodifiableMap(map);
    }
    private Text() {
    }        

    /**
     * Is the character an ASCII digit: 0, 1, 2, 3, 4, 5, 6, 7, 8, 9.
     * 
     * @param ch
     *            The character.
     * @return <code>true</code> iff the character is an ASCII digit,
     *         otherwise <code>false</code>.
     */
    public static boolean isASCIIDigit(final char ch) {
        return (ch >= '0') && (ch <= '9');
    }

    /**
     * Is the character an ASCII lower case character: a, b, c, d, e, f, g, h, i, j, k, l,
     * m, n, o, p, q, r, s, t, u, v, w, x, y, z.
     *
     * @param ch
     *            The character.
     * @return <code>true</code> iff the character is an ASCII lower case character,
     *         otherwise <code>false</code>.
     */
    public static boolean isASCIILowerCaseChar(final char ch) {
        return (ch >= 'a') && (ch <= 'z');
    }

    /**
     * Is the character an ASCII upper case character: A, B, C, D, E, F, G, H, I, J, K, L,
     * M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z.
     * 
     * @param ch
     *            The character.
     * @return <code>true</code> iff the character is an ASCII capital, otherwise
     *         <code>false</code>.
     */
    public static boolean isASCIIUpperCaseChar(final char ch) {
        return (ch >= 'A') && (ch <= 'Z');
    }

    /**
     * Is the character a printable ASCII character.
     * 
     * @param ch
     *            The character.
     * @return <code>true</code> iff the character is a printable ASCII character, otherwise
     *         <code>false</code>.
     */
    public static boolean isASCIIChar(final char ch) {
        // Printable ASCII is 32 (space) to 126 ('~'); control characters and DEL (127) are
        // excluded.
        return (ch > 31 && ch < 127);
    }


    public static String removeNonAlphanumeric(final String input) {
        return input == null ? null : ALPHANUMERIC_ONLY.matcher(input).replaceAll("");
    }

    /**
     * Check if a string is either null or of zero length once we strip
     * any whitespace.
     *
     * @param value String to check.
     * @return Either <code>true</code> or <code>false</code>.
     */
    public static boolean isEmptyOrNull(final String value) {
        if (value == null || "".equals(value.trim())) {
            return true;
        }

        return false;
    }

    /**
     * Check if a string is not null and has length greater than zero once
     * we trim any whitespace.
     *
     * @param value String to check.
     * @return Either <code>true</code> or <code>false</code>.
     */
    public static boolean hasText(final String value) {
        return !isEmptyOrNull(value);
    }

    /**
     * Check if all strings within a group of strings are empty or null.
     *
     * @param values declare strings e.g. allEmptyOrNull(first, second, ...)
     * @return true if all empty or null, else false if any of the strings is filled.
     */
    public static boolean allEmptyOrNull(final String... values) throws IllegalArgumentException {
        if (values.length == 0) {
            // At least one value is required. With several, any non-blank value returns false.
            throw new IllegalArgumentException("Please specify at least one string");
        }

        for (final String value : values) {
            if (!isEmptyOrNull(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if two strings are equal when null sensitive. In other
     * words, if they are both null or empty, they are considered equal.
     *
     * @param one String to compare.
     * @param two String to compare.
     * @return Either <code>true</code> or <code>false</code>.
     */
    public static boolean equalsEmptyOrNull(String one, String two) {
        if (isEmptyOrNull(one)) {
            return isEmptyOrNull(two);
        }

        // A non-blank one must match two exactly: "a" and "a " are not equal, while "" and "  "
        // are.
        return one.equals(two);
    }

    public static int compareEmptyOrNull(String c1, String c2) {
        // Blank and null strings compare as equal to each other. Otherwise null sorts after any
        // non-null string. A non-null string that is only whitespace is compared by content
        // against non-blank text.
        if (isEmptyOrNull(c1) && isEmptyOrNull(c2)) {
            return 0;
        } else if (c1 == null) {
            if (c2 == null) {
                return 0;
            }
            return 1;
        } else {
            if (c2 == null) {
                return -1;
            }
            return c1.compareTo(c2);
        }
    }

    /**
     * <p>Turn a string &quot;[a,  b, c, xx  , , ab]&quot; into a java.util.List.
     *
     * @param in        A string to convert
     * @param delimiter The delimiter between values
     * @return          A List of string values. If input is empty or null a blank
     *                  List is returned.
     */
    public static List<String> stringToList(String in, char delimiter) {
        return stringToList(in, String.valueOf(delimiter));
    }

    /**
     * <p>Turn a string &quot;[a,  b, c, xx  , , ab]&quot; into a java.util.List. Delimiter can be multiple Strings.
     *
     * @param in        A string to convert
     * @param delimiter The delimiter between values
     * @return          A List of string values. If input is empty or null a blank
     *                  List is returned.
     */
    public static List<String> stringToList(String in, String delimiter) {
        List<String> result = new ArrayList<String>();

        // Whitespace-only input also returns an empty list, because isEmptyOrNull trims before
        // testing.
        if (isEmptyOrNull(in)) {
            return result;
        }

        int startPos = 0;
        int endPos;
        // Empty fields are kept: "a,,b" gives ["a", "", "b"], and a trailing delimiter gives a
        // trailing "". Items are not trimmed.
        while ((endPos = in.indexOf(delimiter, startPos)) != -1) {
            result.add(in.substring(startPos, endPos));

            startPos = endPos + delimiter.length();
        }
        result.add(in.substring(startPos));

        return result;
    }

    /**
     * <p>Split a string on a delimiter, except for the text between two exception
     * characters, which is kept as a single item without the exception characters.
     *
     * @param in        A string to convert
     * @param delimiter The delimiter between values
     * @param exceptionChar the exception character
     * @return          An array of string values, without empty items and items
     *                  that only contain the delimiter.
     */
    public static String[] stringToArrayExceptInBetween(String in, char delimiter, char exceptionChar) {
        // Splits on the delimiter, but text between a pair of exceptionChar is kept whole without
        // the pair. With ',' and '\'', "a,'b,c',d" yields ["a", "b,c", "d"]. An unpaired
        // exceptionChar stays inside its item: "a'b" yields ["a", "'b"].
        List<String> items = new ArrayList<String>();
        String searchStr = in;
        String toSplit;

        int start = 0;
        int beginIndex = 0;
        int endIndex = searchStr.indexOf(exceptionChar, beginIndex);

        while (endIndex >= 0) {
            // Split the string until the next exception character occurrence
            toSplit = searchStr.substring(start, endIndex);
            items.addAll(Text.stringToList(toSplit, delimiter));

            // Advance the start pointer
            start = endIndex;

            // Look for the next exception character occurrence
            if (endIndex + 1 < searchStr.length()) {
                // A closing occurrence is searched from the character after the opening one. An
                // exceptionChar in the last position has no possible partner.
                endIndex = searchStr.indexOf(exceptionChar, endIndex + 1);
            } else {
                endIndex = -1;
            }

            // If we found an exception character occurrence add the string
            // in between to the list of items and advance the start pointer.
            if (endIndex > 0) {
                // start now points at the opening exceptionChar, so start + 1 excludes it. The new
                // start skips past the closing one.
                items.add(searchStr.substring(start + 1, endIndex));

                start = endIndex + 1;
                endIndex = searchStr.indexOf(exceptionChar, endIndex + 1);
            }
        }

        // If there is a substring after the last occurrence split it on the
        // delimiter and add the parts to the list of items.
        if (start >= 0 && !searchStr.substring(start).isEmpty()) {
            items.addAll(Text.stringToList(searchStr.substring(start), delimiter));
        }

        // Finally, remove all items that are empty or only contain the delimiter.
        List<String> copyOfItems = new ArrayList<String>();
        // The loop iterates over a copy so that removing from items does not break the iteration.
        // Because the copy lists every occurrence, each empty or delimiter-only item is removed
        // once per occurrence.
        copyOfItems.addAll(items);

        for (String anItem : copyOfItems) {
            if (anItem.equals("") || anItem.equals("" + delimiter)) {
                items.remove(anItem);
            }
        }

        return items.toArray(new String[items.size()]);
    }

    /**
     * <p>Turn a string &quot;[a,  b, c, xx  , , ab]&quot; into a String[].
     *
     * @param in        A string to convert
     * @param delimiter The delimiter between values
     * @return          An array of string values. If input is empty or null, a blank
     *                  array is returned.
     */
    public static String[] stringToArray(String in, char delimiter) {
        List<String> items = stringToList(in, delimiter);
        return items.toArray(new String[items.size()]);
    }

    /**
     * <p>Turn a string &quot;[a,  b, c, xx  , , ab]&quot; into a String[]. Delimiter can be
     * multiple Strings.
     *
     * @param in        A string to convert
     * @param delimiter The delimiter between values.
     * @return          An array of string values. If input is empty or null, a blank
     *                  array is returned.
     */
    public static String[] stringToArray(String in, String delimiter) {
        List<String> items = stringToList(in, delimiter);
        return items.toArray(new String[items.size()]);
    }

    /**
     * Translate a String into an int, returning the
     * default value if the String is not parsable.
     *
     * @param str String to parse.
     * @param defaultValue Value returned if conversion fails.
     * @return Either a valid int or the default value.
     */
    public static int stringToInt(final String str, final int defaultValue) {
        int value = defaultValue;

        if (!Text.isEmptyOrNull(str)) {
            try {
                // The blank test trims but parseInt does not, so " 5" fails to parse and returns
                // defaultValue. Values outside int range do the same.
                value = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // NOP
            }
        }

        return value;
    }

    /**
     * Translate a String into an long, returning the default
     * value if the String is not parsable.
     *
     * @param str String to parse.
     * @param defaultValue Value returned if conversion fails.
     * @return Either a valid long or the default value.
     */
    public static long stringToLong(final String str, final long defaultValue) {
        long value = defaultValue;

        if (!Text.isEmptyOrNull(str)) {
            try {
                value = Long.parseLong(str);
            } catch (NumberFormatException e) {
                // NOP
            }
        }

        return value;
    }

    /**
     * Removes instances of the specified character chars
     *
     * @param str String to be processed
     * @param chrs Character array of characters that will be removed
     * @return String with characters removed
     */
    public static String removeChars(final String str, final char... chrs) {
        if (str == null) {
            return null;
        }

        StringBuffer buffy = new StringBuffer();
        for (char ch : str.toCharArray()) {
            boolean remove = false;
            for (char rmch : chrs) {
                if (ch == rmch) {
                    remove = true;
                    break;
                }
            }

            if (!remove) {
                buffy.append(ch);
            }
        }

        return buffy.toString();
    }

    /**
     * Generate a string with the correct number of leading or trailing
     * zeros or spaces.
     *
     * @param number Number to convert to string.
     * @param length Required length of string.
     * @param filler Filler character for shim.
     * @param leftPadded Is number to exist on the left or right?
     *
     * @return String number of length length, padded on the left or
     *         right with filler character.
     */
    public static String fixedLength(final Number number,
                                     final int length,
                                     final char filler,
                                     final boolean leftPadded) {
        return fixedLength(number != null ? String.valueOf(number) : null,
                length, filler, leftPadded);
    }

    /**
     * Generate a string with the correct number of leading or trailing
     * zeros or spaces.
     *
     * @param str String to format.
     * @param length Required length of string.
     * @param filler Filler character for shim.
     * @param leftPadded Is number to exist on the left or right?
     *
     * @return String str of length length, padded on the left or
     *         right with filler character.
     */
    public static String fixedLength(final String str,
                                     final int length,
                                     final char filler,
                                     final boolean leftPadded) {
        StringBuilder buf = new StringBuilder();
        // setLength on an empty builder fills it with '\0' characters, which replace() then turns
        // into the filler. A negative length makes setLength throw IndexOutOfBoundsException.
        buf.setLength(length);
        String fill = new String(buf).replace('\0', filler);

        if (str != null && str.length() > 0) {
            if (leftPadded) {
                if (str.length() < length) {
                    // Left padding: "42", length 5, '0' gives "00042".
                    fill = fill.substring(0, (length - str.length())) + str;
                } else {
                    // A string longer than length keeps its leading characters: "123456" with
                    // length 4 gives "1234".
                    fill = str.substring(0, length);
                }
            } else {
                // Right padding: "42" + "00000" cut to 5 gives "42000". A null or empty str
                // returns the bare filler string of the given length.
                fill = (str + fill).substring(0, length);
            }
        }

        return fill;
    }

    /**
     * Fix a maximum length on an incoming string, trimming any excess characters
     * if the string exceeds the maximum length. Leading and trailing spaces are
     * trimmed first.
     *
     * @param str String to test.
     * @param maxLength Maximum length accepted.
     * @return Either a null value or a value of at most maxLength length.
     */
    public static String maxLength(final String str, final int maxLength) {
        String s = null;

        // A negative maxLength returns null. Trimming happens before the length check, so
        // surrounding spaces never use up the limit.
        if (str != null && maxLength >= 0) {
            s = str.trim();

            if (s.length() > maxLength) {
                s = s.substring(0, maxLength);
            }
        }

        return s;
    }

    /**
     * Turn an array of objects into a string with a separator between the objects.
     * If objectArray is <em>empty</em> or <em>null</em> return an empty string ("").
     *
     * @param objectArray Array of Objects.
     * @param separator Separator, e.g. ';'.
     * @return String representation of input
     */
    public static String toString(final Object[] objectArray, final String separator) {
        if (objectArray == null || objectArray.length == 0) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        for (int i=0; i<objectArray.length; i++) {
            buf.append(String.valueOf(objectArray[i]));
            if (i < (objectArray.length -1)) {
                buf.append(separator);
            }
        }
        return buf.toString();
    }

    /**
     * Turn a collection of objects into a string with a separator between the
     * objects. If objCollection is <em>empty</em> or <em>null</em> return an
     * empty string ("").
     *
     * @param objCollection Collection of Objects.
     * @param separator Separator, e.g. ';'.
     * @return String representation of input
     */
    public static String toString(final Collection< ? extends Object> objCollection,
                                  final String separator) {
        if (objCollection == null) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        for (Object str : objCollection) {
            buf.append(String.valueOf(str)).append(separator);
        }

        // A separator is appended after every element, and the final one is cut off. An empty
        // collection gives "", and null elements print as "null".
        return (buf.length() > 0)
                ? buf.substring(0, buf.length() - separator.length())
                : "";
    }

    /**
     * Given a string, remove all characters that are not digits. If string
     * empty or null, an empty string will always be returned.
     *
     * @param str String to process.
     * @return Digits only string.
     */
    public static String getDigitsOnly(final String str) {
        if (Text.isEmptyOrNull(str)) {
            return "";
        }

        StringBuilder digitsOnly = new StringBuilder();

        for (char c : str.toCharArray()) {
            if (Text.isASCIIDigit(c)) {
                digitsOnly.append(c);
            }
        }

        return digitsOnly.toString();
    }


    /**
     * Given a string, return an array of integers for each digit.
     *
     * @param str String to extract digits from.
     * @return int[] digit values.
     */
    public static int[] getDigitsOnlyToArray(final String str) {
        if (Text.isEmptyOrNull(str)) {
            return new int[0];
        }

        String digitsOnly = Text.getDigitsOnly(str);

        int[] digits = new int[digitsOnly.length()];
        for (int i=0; i<digitsOnly.length(); i++) {
            digits[i] = Character.digit(digitsOnly.charAt(i), 10);
        }

        return digits;
    }

    /**
     * Test if a string comprises only numeric characters. Note that this
     * only tests the non-space characters. That is, if
     * <code>skipSpaces</code> is equal to <code>true</code> then this
     * will only detect if all of the non-space characters are numeric.
     *
     * @param str String to test.
     * @param skipSpaces Ignore any spaces while testing string.
     * @return Either <code>true</code> or <code>false</code> if the string
     *         comprises of only numbers.
     */
    public static boolean isDigitsOnly(final String str, final boolean skipSpaces) {
        // Null, empty and whitespace-only strings count as digits-only.
        if (Text.isEmptyOrNull(str)) {
            return true;
        }

        for (char c : str.toCharArray()) {
            if (!Text.isASCIIDigit(c)) {
                // Only the plain space 0x20 is skipped; tabs and other whitespace make the test
                // fail.
                if (skipSpaces && c == 0x20) {
                    continue;
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Method to take a string with a delimiter between name value pairs
     * separated by equal signs and deliver a map of the value pairs with
     * strings for keys and values.
     * <br><br>
     * NVPString:  NAME1=VALUE1&NAME2=VALUE2&....NAMEN=VALUEN
     *
     * Output:
     * <ol>
     * <li>A map of the name value pairs with the key
     *  being the field name and the value the field value.
     * </ol>
     *
     * @param in     A <code>String</code> containing the incoming serialized
     *               name/value pairs in form:
     *               key=value,key=value.
     * @param delimiter The string delimited between name value pairs.
     * @return Map of Strings              The name value pair in a map.
     */
    public static Map<String, String> parseNameValuePairs(final String in,
                                                          final String delimiter) throws ParseException {
        return parseNameValuePairs(in, delimiter, true);
    }

    /**
     * For details see. {@link #parseNameValuePairs(String, String)}
     *
     * @param in param string
     * @param delimiter delimiter
     * @param urlDecodeValues true to url decode values, false to return value simply
     * @return key value pairs
     * @throws ParseException When parsing fails
     */
    public static Map<String, String> parseNameValuePairs(final String in,
                                                            final String delimiter,
                                                            final boolean urlDecodeValues) throws ParseException {
        Map<String, String> params = new HashMap<String, String>();
        Pattern nvpPattern = Pattern.compile(delimiter);

        // The delimiter is compiled as a regular expression, so characters such as '|' or '.' must
        // be escaped. Pattern.split drops trailing empty items. Empty input, or a leading
        // delimiter, yields an empty item with no '=' and so a ParseException rather than an empty
        // map.
        String[] nvps = nvpPattern.split(in);
        for (String nvp: nvps) {
            if (nvp.indexOf('=') == -1) {
                throw new ParseException("Not one name value pair: " + nvp, 0);
            }

            // Only the first '=' separates key from value, so "a=b=c" gives key "a" and value
            // "b=c". A repeated key keeps its last value.
            String key = nvp.substring(0, nvp.indexOf('='));
            String value = nvp.substring(nvp.indexOf('=') +1);

            if (urlDecodeValues) {
                try {
                    // URLDecoder turns '+' into a space and decodes %xx escapes as UTF-8. A
                    // malformed escape raises IllegalArgumentException, not ParseException.
                    params.put(key, URLDecoder.decode(value, "UTF8"));
                } catch (UnsupportedEncodingException uue)  {
                    // unsupported?
                }
            } else {
                params.put(key, value);
            }
        }

        return params;
    }


    /**
     * Trim value off front of string. For example, lets say we were to trim the
     * char '0' off "0000000501", we would yield "501". If trim
     * value does not exist at front of string passed in, return unmodified string.
     *
     * @param src String to trim.
     * @param trimValue Values to trim off front starting from offset 0.
     * @return Processed string with trimmed values.
     */
    public static String ltrim(final String src, final char trimValue) {
        // A blank src is returned unchanged even when it consists of trimValue: "   " with ' '
        // stays "   ". "0000" with '0' becomes "".
        if (!Text.isEmptyOrNull(src)) {
            String newSrc = src;

            while (newSrc.length() != 0 && newSrc.charAt(0) == trimValue) {
                newSrc = newSrc.substring(1);
            }

            return newSrc;
        }

        return src;
    }


    /**
     * For a given set of input lines, place more or less words on a line like a typical word processed report.
     *
     * @param lines Lines of text.
     * @param width Maximum width until a new line.
     * @return Rewrapped lines.
     */
    public static String[] rewrapLines(final String[] lines, final int width) {
            // If null or empty then return input.
        if (lines == null || lines.length == 0) {
            return lines;
        }

            // Stitch together into a single string.
        StringBuilder sb = new StringBuilder();
        for (String l: lines) {
            sb.append(l);
            sb.append(' ');
        }

        // Every line was followed by a space, so the list ends with an empty word. Runs of spaces
        // also produce empty words.
        List<String> rawWords = Text.stringToList(sb.toString(), ' ');
        List<String> words = new ArrayList<String>();

        for (String rword: rawWords) {
            // A word longer than width is cut into width-sized pieces: width 4 turns "abcdefghij"
            // into "abcd", "efgh", "ij".
            if (rword.length() > width) {
                int pos = 0;

                while (pos < rword.length()) {
                    words.add(rword.substring(pos, (pos + width) > rword.length() ? rword.length() : pos + width));
                    pos += width;
                }
            } else {
                words.add(rword);
            }
        }

        List<String> newLines = new ArrayList<String>();
        StringBuilder line = new StringBuilder(width);

        for (String word: words) {
            // The current line is flushed before a word that would push it past width, so an
            // output line never exceeds width.
            if (line.length() + word.length() > width) {
                newLines.add(line.toString());

                line = new StringBuilder(width);
            }

            line.append(word);

            // A separating space is added only while it leaves room below width. The space counts
            // toward the line length in the check above.
            if (line.length() + 1 < width) {
                line.append(' ');
            }
        }

        if (line.length() > 0) {
            newLines.add(line.toString());
        }

        return newLines.toArray(new String[0]);
    }

    /**
     * Generic object to string method using introspection. This code will
     * automatically identify all public getter/isX type methods and build a
     * string that turns a bean into a string.
     *
     * @param o Object to describe.
     * @return String representation of object.
     */
    public static String objectToString(Object o) {
        StringBuilder sb = new StringBuilder();
        sb.append(o.getClass().getSimpleName()).append("[");
        boolean first = true;

        // getDeclaredMethods lists only methods declared on the object's own class, not inherited
        // ones, and in no particular order. The order of the printed properties is therefore not
        // fixed.
        for (Method m: o.getClass().getDeclaredMethods()) {
            if ((m.getName().startsWith("is") && m.getName().length() > 2)
                    || (m.getName().startsWith("get") && m.getName().length() > 3)) {
                // Only getters taking no arguments are invoked. The modifier test below requires
                // exactly PUBLIC, so public static, final or synchronized getters are left out.
                if (m.getParameterTypes().length == 0) {
                        // Only add public getters...
                    if (m.getModifiers() == Modifier.PUBLIC) {
                        if (!first) {
                            sb.append(",");
                        }
                        first = false;

                        String name = m.getName();

                        if (name.startsWith("is")) {
                            // "isActive" becomes "active" and "getFooBar" becomes "fooBar". The
                            // default locale is used for lowercasing, so the result can differ
                            // between locales, e.g. Turkish 'I'.
                            name = name.substring(2, 3).toLowerCase(Locale.getDefault()) + name.substring(3);
                        } else if (name.startsWith("get")) {
                            name = name.substring(3, 4).toLowerCase(Locale.getDefault()) + name.substring(4);
                        }

                        sb.append(name).append("=");

                        try {
                            // An exception thrown by a getter is written as "target error" instead
                            // of being propagated.
                            sb.append(String.valueOf(m.invoke(o)));
                        } catch (IllegalArgumentException iae) {
                            sb.append("argument error");
                        } catch (IllegalAccessException iae) {
                            sb.append("access error");
                        } catch (InvocationTargetException ite) {
                            sb.append("target error");
                        }
                    }
                }
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Removes forbidden character in a string in.
     *
     * @param in Input string.
     * @param forbiddenCharacters Characters that must be removed.
     * @param replaceChar Replace forbidden character with this.
     * @return String in with all forbidden characters in forbiddenCharacters replaced with replaceChar.
     */
    public static String removeForbiddenCharacters(final String in, final String forbiddenCharacters, final char replaceChar) {
        // A blank input is returned as is, so "  " with forbidden " " is not replaced.
        if (Text.isEmptyOrNull(in)) {
            return in;
        }

        final StringBuilder buf = new StringBuilder();
        for (char ch : in.toCharArray()) {
            if (forbiddenCharacters.indexOf(ch) > -1) {
                buf.append(replaceChar);
            } else {
                buf.append(ch);
            }
        }

        return buf.toString();
    }

    /**
     * Removes not allowed character in a string in.
     *
     * @param in Input string.
     * @param allowedCharacters Characters that are allowed.
     * @param replaceChar Replace not allowed character with this. Null value results in no char replacement.
     * @return String in with all characters not in allowedCharacters replaced with replaceChar.
     */
    public static String allowCharacters(final String in, final String allowedCharacters, final Character replaceChar) {
        if (Text.isEmptyOrNull(in)) {
            return in;
        }

        final StringBuilder buf = new StringBuilder();
        for (char ch : in.toCharArray()) {
            if (allowedCharacters.indexOf(ch) > -1) {
                buf.append(ch);
            } else {
                // A null replaceChar drops disallowed characters instead of replacing them.
                if (replaceChar != null) {
                    buf.append(replaceChar);
                }
            }
        }

        return buf.toString();
    }


    /**
     * Validate IPv4 address.
     *
     * @param ip Value to check.
     * @return Either <code>true</code> if valid IP address or <code>false</code>.
     */
    public static boolean isValidIpAddress(final String ip) {
        if (!Text.isEmptyOrNull(ip)) {
            // Exactly four dot-separated parts are required, each parsing as an int from 0 to 255.
            String[] parts = ip.split("\\.");

            if (parts.length == 4) { // 4 dot separated parts of 0-255.
                for (String s: parts) {
                    try {
                        int i = Integer.parseInt(s);

                        if (i < 0 || i > 255) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Make a string friendly as a resource key e.g. replace forbidden string
     * characters with underscores.
     *
     * <p>E.g. "American Express (Commercial)" -> "american_express_commercial".</p>
     *
     * @param str String to be friendly.
     * @return Resource Bundle Key compatibile string.
     */
    public static String makeResourceKeyFriendly(final String str) {
        if (str == null) {
            return null;
        }

        // Spaces are replaced before parentheses are removed, so "a (b)" gives "a_b". Other
        // punctuation is kept. Lowercasing uses the default locale.
        return Text.removeChars(Text.removeForbiddenCharacters(str, " ", '_'), '(', ')').toLowerCase(Locale.getDefault());
    }


    /**
     * Does the string contain a white space character?
     *
     * @param text the text to check
     * @return true if the text contains at least 1 white space
     */
    public static boolean containsWhiteSpace(final String text) {
        if (text != null) {
            for (int i = 0; i< text.length(); i++){
                if (Character.isWhitespace(text.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Method to replace diacritics in a string. It also replaces some other
     * characters that are not directly diacritics.
     *
     * @param text Text to remove diacritics from
     * @return Text with diacritics replaced.
     */
    public static String removeDiacritics(final String text) {
        StringBuilder result = new StringBuilder();

        for (char c : text.toCharArray()) {
            String repl = Text.diacriticMap.get(c);

            if (repl != null) {
                result.append(repl);
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Method to remove non-ASCII characters from a string.
     *
     * @param text Text to remove non-ascii characters from
     * @return Text with non-ASCII removed.
     */
    public static String removeNonAscii(final String text) {
        StringBuilder result = new StringBuilder();

        for (char c : text.toCharArray()) {
            if (Text.isASCIIChar(c)) {
                result.append(c);
            }
        }

        return result.toString();
    }


    /**
     * Method to remove diacritics and non-ASCII characters from a string.
     *
     * @param text Text to remove diacritics and non-ascii characters from
     * @param removeChars Optional list of characters to remove from the query, this list must be sorted!!!!
     * @return Text with diacritics and non-ASCII characters removed.
     */
    public static String removeDiacriticsAndNonAscii(final String text, final char... removeChars) {
        if (text == null)  {
            return null;
        }

        StringBuilder result = new StringBuilder();

        for (char c : text.toCharArray()) {
            String repl = Text.diacriticMap.get(c);

            // Mapped characters are replaced before removeChars and the ASCII filter are
            // consulted. A mapped character is therefore never removed, and its replacement text
            // is appended unfiltered.
            if (repl != null) {
                result.append(repl);
            } else {
                if (removeChars == null || Arrays.binarySearch(removeChars, c) < 0) {
                    // Only characters 32 to 126 survive, so tabs, newlines and all other non-ASCII
                    // characters are dropped.
                    if (Text.isASCIIChar(c)) {
                        result.append(c);
                    }
                }
            }
        }

        return result.toString();
    }


    /**
     * Method to remove digits from a string.
     *
     * @param text Text to remove digits from
     * @return string but without digits
     */
    public static String removeDigits(final String text) {
        StringBuilder result = new StringBuilder();

        for (char c: text.toCharArray()) {
            if (!Text.isASCIIDigit(c)) {
                result.append(c);
            }
        }

        return result.toString();
    }




    /**
     * Given a string, extract the amount in cents. By default, the amount in a string is
     * assumed to be full currency units. Decimal separators can be commas or periods.
     *
     * Group separators such as 1,000, or 1.000 or similar are not allowed.
     *
     * @param exponent Number of minor currency digits in the currency code
     * @param amount Amount that needs to be converted to minor units.
     * @param ignoreNumberOfZeroes Don't check # of zeroes
     * @return Amount in minor currency units.
     * @throws ParseException When the amount is not a valid amount
     */
    public static long parseCurrency(int exponent, String amount, boolean ignoreNumberOfZeroes) throws ParseException {
        // Digits, an optional leading minus, one decimal separator and embedded whitespace are
        // read left to right. Group separators are dropped only when both ',' and '.' occur.
        // indexOf returns -1 for an absent character, so the comparison below only fires when both
        // are present and the comma comes first. For example, "1,234.56" becomes "1234.56", while
        // "12,50" is left alone and its comma becomes the decimal separator.
        String amt = amount;

            // A comma before a period: the commas are group separators.
        if (amt.indexOf(',') < amt.indexOf('.')) {
            amt = removeChars(amt, ',');
        }

            // A period before a comma: the periods are group separators.
        if (amt.indexOf('.') < amt.indexOf(',')) {
            // Mirror case, where the period comes first: "1.234,56" becomes "1234,56". After the
            // first step a string has either no comma or no period, so at most one of the two
            // removals changes anything.
            amt = removeChars(amt, '.');
        }

        char[] ch = amt.trim().toCharArray();

        int idx = 0;
        boolean negative = false;
        long major = 0;
        long minor = 0;
        boolean hasMinor = false;
        int minorDigits = 0;

        if (ch.length == 0) {
            throw new ParseException("Empty string is not an amount", 0);
        }

        // A minus sign is recognised only as the first character after trimming.
        if (ch[idx] == '-') {
            negative = true;
            idx++;
        }

            // Crawl through the major units, skipping whitespace.
        while (idx < ch.length) {
            // Whitespace between digits is skipped, so "1 000" reads as 1000. Scanning stops at
            // the first character that is not a digit or whitespace, and anything after it is not
            // examined.
            if (ch[idx] >= '0' && ch[idx] <= '9') {
                major *= 10;
                major += ch[idx] - '0';
                idx++;
            } else if (Character.isWhitespace(ch[idx])) {
                idx++;
            } else {
                break;
            }
        }

            // Crawl through minor units, skipping whitespace.
        if (idx < ch.length && (ch[idx] == '.' || ch[idx] == ',')) {
            idx++;
            hasMinor = true;

            while (idx < ch.length) {
                if (ch[idx] >= '0' && ch[idx] <= '9') {
                    minor *= 10;
                    minor += ch[idx] - '0';
                    idx++;
                    minorDigits++;
                } else if (Character.isWhitespace(ch[idx])) {
                    idx++;
                } else {
                    break;
                }
            }
        }

        if (ignoreNumberOfZeroes) {
            // Strip surplus trailing zeros first, then pad up to `exponent` digits. With exponent
            // 2, a minor part of 500 (3 digits) becomes 50, and 5 (1 digit) becomes 50.
            while ((minorDigits > exponent) && minor % 10 == 0) {
                minor /= 10;
                minorDigits--;
            }

            while (minorDigits < exponent) {
                minor *= 10;
                minorDigits++;
            }
        }

        // A decimal part is accepted only with exactly `exponent` digits, unless its value is
        // zero. With exponent 2, "1.5" throws here but "1." and "1.0" pass. With
        // ignoreNumberOfZeroes, "1.500" and "1.5" were first normalised to 50, while "1.005" keeps
        // three digits and still throws.
        if (hasMinor && minorDigits != exponent && minor != 0) {
            throw new ParseException("Number of minor currency digits in amount ("
                    + minorDigits + ") does not match currency definition (" + exponent + ")", 0);
        }

        long power = 1;

        for (int i = 0; i < exponent; i++) {
            power *= 10;
        }

        // With exponent 2, "-1.50" gives major 1, minor 50 and power 100, so (100 * 1 + 50) * -1 =
        // -150.
        return ((power * major) + minor) * (negative ? -1 : 1);
    }


    /**
     * A basic check on a URL format. Leaves no guarantees that the URL is actually
     * valid, just that it looks like it should be valid. Must comprise scheme (http or
     * https) and host.
     *
     * @param inUrl URL to check.
     * @return Either <code>true</code> or <code>false</code> if valid.
     */
    public static boolean isURLFormatValidHttpOnly(final String inUrl) {
        return inUrl == null ? false :
                (inUrl.toLowerCase(Locale.getDefault()).startsWith("http://")
                || inUrl.toLowerCase(Locale.getDefault()).startsWith("https://"))
                && isURLFormatValid(inUrl);
    }


    /**
     * A basic check on any URL format. Leaves no guarantees that the URL is actually
     * valid, just that it looks like it should be valid. Must comprise scheme, e.g. https,
     * and host. Will validate not only web URLs but also other URLs, e.g. ftp://localhost
     *
     * @param inUrl URL to check.
     * @return Either <code>true</code> or <code>false</code> if valid.
     */
    public static boolean isURLFormatValid(final String inUrl) {
        if (!Text.isEmptyOrNull(inUrl)) {
            // The string must parse both as a URL and as a URI, each with a non-empty host. URL
            // rejects schemes it has no handler for, and URI rejects characters such as spaces.
            try {
                // Handle starting with http:// stuff...
                URL url = new URL(inUrl);

                if (Text.isEmptyOrNull(url.getHost())) {
                    return false;
                }

            } catch (MalformedURLException mue) {
                return false;
            }

            try {
                // All other exotics e.g. ftp:// https..
                URI url = new URI(inUrl);

                if (Text.isEmptyOrNull(url.getHost())) {
                    return false;
                }

                return true;
            } catch (URISyntaxException mue) {
                return false;
            }
        }

        return false;
    }


    /**
     * Get the first 6 digits of a credit card number, or the BIN. For instance, in
     * 5454545454545454, 545454 would be returned.
     *
     *
     * @param fullCardNumber Credit card number including BIN and check digit.
     * @return First six characters in card.
     */
    public static String getFirstSixDigitsFromCardNumber(final String fullCardNumber) {
            // Enforce a sanity check, we could easily do a luhn check however
        if (fullCardNumber == null || fullCardNumber.length() < 14) {
            // Numbers shorter than 14 characters give "". The characters are not checked to be
            // digits.
            return "";
        }

            // Otherwise grab the first 6 characters (which should map to a Bin)
        return fullCardNumber.substring(0, 6);
    }

    /**
     * Get the last 4 digits of a credit card number, or the Check Digit. In
     * 5454545454545454, 5454 would be returned.
     *
     *
     * @param fullCardNumber Credit card number including BIN and check digit.
     * @return Last four characters in card.
     */
    public static String getLastFourDigitsFromCardNumber(final String fullCardNumber) {
            // Enforce a sanity check, we could easily do a luhn check however
        if (fullCardNumber == null || fullCardNumber.length() < 14) {
            return "";
        }

            // Otherwise grab the last 4 characters (which should map to a Checkdigit)
        return fullCardNumber.substring(fullCardNumber.length() - 4);
    }

    /**
     * Return masking characters for number string.
     *
     * @param totalLength Full length of the string.
     * @param totalVisibleLength The number of characters that stay visible.
     * @param maskingChar The char such as '*' or '#'.
     * @return String of repeating masking char.
     */
    public static String getMaskingChars(final int totalLength,
                                         final int totalVisibleLength,
                                         final char maskingChar) {
            // Sanity check
        int charsToMask = totalLength - totalVisibleLength;

        if (charsToMask <= 0) {
            return "";
        }

            // Assume a pos int...
        char[] mask = new char[charsToMask];

        // Fills the mask from the last position down to index 0.
        while (--charsToMask >= 0) {
            mask[charsToMask] = maskingChar;
        }

        return new String(mask);
    }

    /**
     * Mask card number: ************last4Digits when maskBIN is true,
     * firstSixDigits******last4Digits when maskBIN is false.
     *
     * @param fullCardNumber Unmasked number.
     * @param maskingChar Masking char e.g. '*' or '#'
     * @param maskBIN Should the BIN be masked too, showing only the last four digits?
     * @return Masked card number.
     */
    public static String maskCardNumber(String fullCardNumber, char maskingChar, boolean maskBIN) {
            // Enforce a sanity check, we could easily do a luhn check however
        if (fullCardNumber == null || fullCardNumber.length() < 14) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (maskBIN) {
            // Full length minus 4 mask characters, then the last four: 16 digits give 12 mask
            // characters and 4 digits.
            sb.append(getMaskingChars(fullCardNumber.length(), 4, maskingChar))
                    .append(getLastFourDigitsFromCardNumber(fullCardNumber));
        } else {
            // 6 visible + (length - 10) masked + 4 visible keeps the original length: 16 digits
            // give 6 + 6 + 4. The length-14 guard matches the helpers' guard, so neither helper
            // returns "" here.
            sb.append(getFirstSixDigitsFromCardNumber(fullCardNumber))
                    .append(getMaskingChars(fullCardNumber.length(), 10, maskingChar))
                    .append(getLastFourDigitsFromCardNumber(fullCardNumber));
        }

        return sb.toString();
    }





    /**
     * Encode a recordId (long) as a String with only the allowed characters
     * supplied in valid characters.
     *
     * @param validChars Valid characters in output alphabet.
     * @param longVal Long value to encode.
     * @return Encoded long.
     */
    public static String encodeLongToString(final String validChars, final Long longVal) {
        if (validChars == null || validChars.length() <= 1 || longVal == null) {
            return null;
        }

        // Writes longVal in base validChars.length(), most significant digit first, using the
        // characters of validChars as digits.
        final int length = validChars.length();
        final double value = ((double) longVal / length);

        long index = 1;

        // Finds the largest power of the base that is not above longVal. With base 10 and 255, b
        // runs 25.5, 2.55, so index ends at 100. For 0 the loop never runs, and the output is the
        // single first character of validChars.
        for (double b = value; b >= 1; b /= length) {
            index *= length;
        }

        StringBuilder sb = new StringBuilder();
        long remaining = longVal;

        for (; index > 0; index /= length) {
            // Each step emits how many times index fits into what remains. For 255 this gives 2,
            // 5, 5, so "255".
            int i = (int) (remaining / index);

            sb.append(validChars.charAt(i));

            remaining -= (i * index);
        }

        return sb.toString();
    }

    /**
     * Decode a String back into a recordId using the same valid characters
     * used to encode the id.
     *
     * @param validChars Valid character set for encoding.
     * @param encodedOriginal Encoded long.
     * @return Original long.
     */
    public static Long decodeStringToLong(final String validChars, final String encodedOriginal) {
        if (validChars == null || validChars.length() <= 1 || encodedOriginal == null) {
            return null;
        }

        final int length = validChars.length();

        long power = 0;

        for (int i = 0; i < encodedOriginal.length(); i++) {
            char c = encodedOriginal.charAt(i);

            int index = validChars.indexOf(c);

            // Horner evaluation, the reverse of encodeLongToString: "255" in base 10 gives 2, then
            // 25, then 255. Leading copies of validChars' first character add nothing, like
            // leading zeros.
            power = (length * power) + index;
        }

        return power;
    }

    /**
     * Remove invisible control characters and unused code points, mapping the
     * 0x80-0x9F range to the matching Windows-1252 characters.
     *
     * @param s String to convert.
     * @return Safe string.
     */
    public static String convertControlCharacters(String s) {
        if (!isEmptyOrNull(s)) {
            // Each input char produces at most one output char, so an array of the input length is
            // enough. cursor counts the characters actually kept.
            char[] charOut = new char[s.length()];
            int cursor = 0;

            for (int i = 0; i < s.length(); i++) {
                // 0x81, 0x8D, 0x8F, 0x90 and 0x9D have no mapping and are dropped. Every other
                // character outside 0x80 to 0x9F is copied unchanged.
                switch (s.charAt(i)) {
                case 0x80:
                    charOut[cursor++] = '\u20AC';
                    break; // EURO SIGN
                case 0x81:
                    break; // unused
                case 0x82:
                    charOut[cursor++] = '\u201A';
                    break; // SINGLE LOW-9 QUOTATION MARK
                case 0x83:
                    charOut[cursor++] = '\u0192';
                    break; // LATIN SMALL LETTER F WITH HOOK
                case 0x84:
                    charOut[cursor++] = '\u201E';
                    break; // DOUBLE LOW-9 QUOTATION MARK
                case 0x85:
                    charOut[cursor++] = '\u2026';
                    break; // HORIZONTAL ELLIPSIS
                case 0x86:
                    charOut[cursor++] = '\u2020';
                    break; // DAGGER
                case 0x87:
                    charOut[cursor++] = '\u2021';
                    break; // DOUBLE DAGGER
                case 0x88:
                    charOut[cursor++] = '\u02C6';
                    break; // MODIFIER LETTER CIRCUMFLEX ACCENT
                case 0x89:
                    charOut[cursor++] = '\u2030';
                    break; // PER MILLE SIGN
                case 0x8a:
                    charOut[cursor++] = '\u0160';
                    break; // LATIN CAPITAL LETTER S WITH CARON
                case 0x8b:
                    charOut[cursor++] = '\u2039';
                    break; // SINGLE LEFT-POINTING ANGLE QUOTATION MARK
                case 0x8c:
                    charOut[cursor++] = '\u0152';
                    break; // LATIN CAPITAL LIGATURE OE
                case 0x8d:
                    break; // unused
                case 0x8e:
                    charOut[cursor++] = '\u017D';
                    break; // LATIN CAPITAL LETTER Z WITH CARON
                case 0x8f:
                    break; // unused
                case 0x90:
                    break; // unused
                case 0x91:
                    charOut[cursor++] = '\u2018';
                    break; // LEFT SINGLE QUOTATION MARK
                case 0x92:
                    charOut[cursor++] = '\u2019';
                    break; // RIGHT SINGLE QUOTATION MARK
                case 0x93:
                    charOut[cursor++] = '\u201C';
                    break; // LEFT DOUBLE QUOTATION MARK
                case 0x94:
                    charOut[cursor++] = '\u201D';
                    break; // RIGHT DOUBLE QUOTATION MARK
                case 0x95:
                    charOut[cursor++] = '\u2022';
                    break; // BULLET
                case 0x96:
                    charOut[cursor++] = '\u2013';
                    break; // EN DASH
                case 0x97:
                    charOut[cursor++] = '\u2014';
                    break; // EM DASH
                case 0x98:
                    charOut[cursor++] = '\u02DC';
                    break; // SMALL TILDE
                case 0x99:
                    charOut[cursor++] = '\u2122';
                    break; // TRADE MARK SIGN
                case 0x9a:
                    charOut[cursor++] = '\u0161';
                    break; // LATIN SMALL LETTER S WITH CARON
                case 0x9b:
                    charOut[cursor++] = '\u203A';
                    break; // SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
                case 0x9c:
                    charOut[cursor++] = '\u0153';
                    break; // LATIN SMALL LIGATURE OE
                case 0x9d:
                    break; // unused
                case 0x9e:
                    charOut[cursor++] = '\u017E';
                    break; // LATIN SMALL LETTER Z WITH CARON
                case 0x9f:
                    charOut[cursor++] = '\u0178';
                    break; // LATIN CAPITAL LETTER Y WITH DIAERESIS
                default:
                    charOut[cursor++] = s.charAt(i);
                }
            }

            s = new String(charOut, 0, cursor);
        }

        return s;
    }

    /**
     * Convert a java array to a text in form:
     * 
     * <code>
     * [ *{value,} ]
     * </code>
     * 
     * @param obj
     *            Java array.
     * @return Array contents as text.
     */
    public static String arrayToString(final Object obj) {
        if (obj == null) {
            return "";
        }

        if (!obj.getClass().isArray()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        builder.append('[');

        boolean first = true;

        for (int i = 0, length = Array.getLength(obj); i < length; i++) {
            if (first) {
                first = false;
            } else {
                builder.append(',');
            }

            // Array.get boxes primitive elements, so int[] and other primitive arrays print too.
            // Nested arrays print with their default toString.
            builder.append(Array.get(obj, i));
        }

        builder.append(']');

        return builder.toString();
    }


    /**
     * For a given set of input lines, place more or less words on a line like a typical word processed report.
     *
     * @param lines Lines of text.
     * @param width Maximum width until a new line.
     * @return Rewrapped lines.
     */
    public static List<String> rewrapLines(final List<String> lines, final int width) {
        List<String> result = new ArrayList<String>();

        String[] slines = new String[lines.size()];

        for (int i=0; i<lines.size(); i++) {
            slines[i] = lines.get(i);
        }

        String[] stringarray = rewrapLines(slines, width);

        for (int i=0; i<stringarray.length; i++) {
            result.add(stringarray[i]);
        }

        return result;
    }

}

/*
 * Text utilities: a light markdown pass that turns *bold*, _italic_ and ~struck~ runs into spans,
 * helpers that color a whole string or each case-insensitive match of a substring, blank checks,
 * percent formatting, and hex, MD5, SHA-1 and Base64 encodings. makeFontTips does the markdown
 * work. removeOldSpandAndMakeFontTips first strips the kinds of span that pass produces from an
 * editable, keeping mention spans, then runs it again in place with the signs kept and colored.
 * bytesToHex gives uppercase hex, while MD5 and sha1 give lowercase. All members are static and
 * the class cannot be instantiated.
 */
package com.brivirio.messenger.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;

import com.brivirio.messenger.module.chat.mention.MentionSpan;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    public final static String EMPTY = "";

    /**
     * Sign that opens and closes a struck-through run in makeFontTips; '_' gives italic and '*'
     * gives bold.
     */
    public static final char CHAR_UNERLINE = '~';
    public static final char CHAR_ITALIC = '_';
    public static final char CHAR_BOLD = '*';

    private StringUtils(){}

    /**
     * Removes the existing font tips spans (mention spans are kept) and applies them again
     * to the given editable, coloring the markdown signs with the given color.
     */
    public static void removeOldSpandAndMakeFontTips(final Editable inputEditable, int color) {
        //remove font tips spans
        for (Object span : inputEditable.getSpans(0, inputEditable.length(), StyleSpan.class)) {
            // Every bold and italic StyleSpan is dropped, including ones not added here, so the
            // re-run starts with no stale styling from signs that have since been deleted or
            // moved.
            inputEditable.removeSpan(span);
        }

        for (CharacterStyle span : inputEditable.getSpans(0, inputEditable.length(), StrikethroughSpan.class)) {
            inputEditable.removeSpan(span);
        }

        ForegroundColorSpan[] colorSpans = inputEditable.getSpans(0, inputEditable.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : colorSpans) {
            // Spans that are MentionSpan stay in place, so mentions keep their color while the
            // sign colors are cleared.
            if (!(span instanceof MentionSpan)) {
                inputEditable.removeSpan(span);
            }
        }

        for (CharacterStyle span : inputEditable.getSpans(0, inputEditable.length(), TypefaceSpan.class)) {
            inputEditable.removeSpan(span);
        }

        // canAppendSpans is true, so the signs stay in the text and are only colored; the editable
        // is changed in place and its length does not change.
        makeFontTips(inputEditable, true, color);
    }

    /**
     * @param input message
     * @param canAppendSpans whether the markdown signs are kept and colored instead of being replaced.
     * @return spannable for the markdown instructions "*", "_" and "~".
     *         Text that should be bold, italic or struck through is decorated
     *         with {@link StyleSpan} and {@link StrikethroughSpan}.
     *         If spans may not be appended, the signs are replaced with "\u200B".
     *         <p>
     *         If the input is {@link Editable}, it is modified and returned.
     */
    public static CharSequence makeFontTips (final CharSequence input, boolean canAppendSpans, int color) {
        if (null == input) {
            return null;
        }

        //build spannable
        int length = input.length();
        // Starts as a space so that a sign at index 0 counts as following whitespace and can open
        // a run.
        char lastChar = ' ';
        // Slots 0, 1 and 2 hold, for '*', '_' and '~', the index just after the open sign, or -1
        // when no run of that kind is open. The array is allocated lazily, so text with no signs
        // never creates it.
        int[] markIndexArray = null;
        // Set on the first completed run: the input itself if it is Editable, otherwise a copy. It
        // stays null when nothing matched.
        Editable inputForSpans = null;
        for (int i = 0; i < length; i++) {
            char currentChar = input.charAt(i);
            if (currentChar == CHAR_BOLD || currentChar == CHAR_ITALIC || currentChar == CHAR_UNERLINE) {
                if (null == markIndexArray) {
                    markIndexArray = new int[3];
                    for (int j = 0; j < 3; j++) {
                        markIndexArray[j] = -1;
                    }
                }
                int index = 0;
                if (currentChar == CHAR_ITALIC) {
                    index = 1;
                } else if (currentChar == CHAR_UNERLINE) {
                    index = 2;
                }
                //start sign
                if (markIndexArray[index] < 0 && lastChar != currentChar &&
                        (Character.isWhitespace(lastChar) || lastChar == CHAR_ITALIC
                                || lastChar == CHAR_UNERLINE || lastChar == CHAR_BOLD)) {
                    // A sign opens a run only if no run of its kind is open, the previous char
                    // differs from it, that char is whitespace or another sign, and a
                    // non-whitespace char follows. For example, in 'a *b* c' the '*' at index 2
                    // stores 3.
                    if ((i+1 < length)
                            && !Character.isWhitespace(input.charAt(i+1))) {
                        markIndexArray[index] = i + 1;
                    }
                }
                //end sign
                else if (markIndexArray[index] >= 0 && (!Character.isWhitespace(lastChar))) {
                    //make span
                    if (markIndexArray[index] < i) {
                        // Continuing the example, the '*' at index 4 closes the run because 'b'
                        // precedes it, and 3 < 4. In '**' the second '*' closes with start 1 equal
                        // to i 1, so the empty run is dropped without any span.
                        if (null == inputForSpans) {
                            if (input instanceof Editable) {
                                inputForSpans = (Editable) input;
                            } else {
                                inputForSpans = new SpannableStringBuilder(input);
                            }
                        }
                        //Replace "*"
                        if (canAppendSpans) {
                            // Colors the opening sign (start-1..start) and the closing sign
                            // (i..i+1), for example 2..3 and 4..5 in 'a *b* c'.
                            // INCLUSIVE_INCLUSIVE lets these spans grow as text is typed at their
                            // edges.
                            inputForSpans.setSpan(new ForegroundColorSpan(color),
                                    markIndexArray[index] - 1, markIndexArray[index],
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            inputForSpans.setSpan(new ForegroundColorSpan(color),
                                    i, i + 1,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else {
                            // Each sign becomes one zero-width space, so the length is unchanged
                            // and both i and the stored indexes stay valid for the rest of the
                            // loop.
                            inputForSpans.replace(markIndexArray[index] - 1, markIndexArray[index], "\u200B");
                            inputForSpans.replace(i, i + 1, "\u200B");
                        }
                        //make Spannable
                        CharacterStyle style = null;
                        //Implement the "*", "_", "~" span
                        switch (currentChar) {
                            // The chosen style is set on the content between the signs only
                            // (start..i), for example 3..4 covering 'b'.
                            case CHAR_BOLD:
                                style = new StyleSpan(android.graphics.Typeface.BOLD);
                                break;
                            case CHAR_ITALIC:
                                style = new StyleSpan(android.graphics.Typeface.ITALIC);
                                break;
                            case CHAR_UNERLINE:
                                style = new StrikethroughSpan();
                            default:
                                break;
                        }
                        //set format span
                        inputForSpans.setSpan(style, markIndexArray[index], i,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    // Runs of another kind that opened after this run started are discarded, so a
                    // run nested inside and left unclosed cannot extend past this close. Runs
                    // opened earlier stay open.
                    for (int j = 0; j < markIndexArray.length; j++) {
                        if (j != index) {
                            //A marked character's position is ahead of other's position. Discard these two marks.
                            if (markIndexArray[index] < markIndexArray[j]) {
                                markIndexArray[j] = -1;
                            }
                        }
                    }
                    // Clearing the slot lets the same sign open a new run later in the text.
                    markIndexArray[index] = -1;//Finish the judge
                }
            } else if (currentChar == '\n') {
                // A newline cancels every open run, so no style crosses a line; unclosed runs just
                // get no spans.
                if (null != markIndexArray) {
                    for (int j = 0; j < markIndexArray.length; j++) {
                        markIndexArray[j] = -1;
                    }
                }
            }
            // Taken from the char read before any replacement, so the next step still sees the
            // sign as the previous char.
            lastChar = currentChar;

        }

        // Returns the modified editable or the span-bearing copy when a run was found; otherwise
        // it returns the original input without copying it.
        if (null != inputForSpans) {
            return inputForSpans;
        } else  {
            return input;
        }

    }

    public static boolean isNotBlank(CharSequence charSequence) {
        return !isBlank(charSequence);
    }

    public static boolean isBlank(CharSequence charSequence) {
        // Null, empty and whitespace-only text all count as blank; for example, text made only of
        // spaces, tabs and newlines is blank, while any letter makes it not blank.
        if (charSequence == null) {
            return true;
        }

        int length = charSequence.length();
        if (length == 0) {
            return true;
        }

        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(charSequence.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static Spannable getColoredText(String text, int color) {
        Spannable span = new SpannableStringBuilder(text);
        // A single empty state set matches every view state, so the one color applies in all
        // states.
        ColorStateList csl = new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
        // Size -1 means the span sets no text size of its own.
        TextAppearanceSpan tas = new TextAppearanceSpan(null, Typeface.NORMAL, -1, csl, null);
        // Covers the whole text; EXCLUSIVE_EXCLUSIVE keeps text inserted at either end uncolored.
        span.setSpan(tas, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    public static Spannable getColoredTextSpannable(String source, String substring, int color) {
        // Returns null, not the plain source, when either argument is null, empty or
        // whitespace-only.
        if (isBlank(source) || isBlank(substring)) {
            return null;
        }

        Spannable span = new SpannableStringBuilder(source);
        ColorStateList csl = new ColorStateList(new int[][]{new int[]{}}, new int[]{color});

        // Quoted so regex characters in substring match literally. Matching is case-insensitive on
        // the source itself, and every non-overlapping occurrence is colored.
        Pattern pattern = Pattern.compile(Pattern.quote(substring),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            // A new span is needed per match, because setting the same span object again in a
            // Spannable moves it, which would leave only the last match colored.
            TextAppearanceSpan tas = new TextAppearanceSpan(null, Typeface.NORMAL, -1, csl, null);
            span.setSpan(tas, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    public static Spannable getColoredTextSpannable(CharSequence source, String substring, int color) {
        if (isBlank(source) || isBlank(substring)) {
            return null;
        }

        // Copying from a CharSequence keeps the source's existing spans, with the matches colored
        // on top. A String argument resolves to the overload above instead.
        Spannable span = new SpannableStringBuilder(source);
        ColorStateList csl = new ColorStateList(new int[][]{new int[]{}}, new int[]{color});

        Pattern pattern = Pattern.compile(Pattern.quote(substring),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            TextAppearanceSpan tas = new TextAppearanceSpan(null, Typeface.NORMAL, -1, csl, null);
            span.setSpan(tas, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }


    public static String formatForPercent(double value) {
        // Uses the default locale and two decimals, so 0.5 gives "0.50%", and the separator may be
        // a comma in some locales.
        String result = String.format("%.2f", value) + "%";
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        if (null == bytes) {
            // Null input yields this fixed text rather than null or an exception.
            return "BYTES ARRAY IS NULL";
        }
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // The high nibble comes first. Masking with 0xFF stops sign extension, so byte -1
            // gives 'F','F' instead of a negative index.
            chars[2 * i] = digits[(bytes[i] & 0xFF) >>> 4]; //binary 1111 1111
            chars[2 * i + 1] = digits[bytes[i] & 0x0F];     //binary 0000 1111
        }
        return new String(chars);
    }

    public static String MD5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, while base64 and sha1 encode as UTF-8.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // 对生成的16字节数组进行补零操作
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1, 3) keeps the last two; for
                // example, byte 0x0A gives "10a" and then "0a". The 16 bytes yield 32 lowercase
                // chars.
                hexString.append(Integer.toHexString(0x0100 + (messageDigest[i] & 0x00FF))
                        .substring(1, 3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Callers get null when MD5 is unavailable, whereas sha1 returns an empty string on
            // failure.
            return null;
        }
    }

    public static String base64(String s) {
        String result = null;
        try {
            byte[] bytes = s.getBytes("UTF-8");
            result = Base64.encodeToString(bytes, Base64.DEFAULT);
            // Base64.DEFAULT wraps long output and adds a trailing newline; removing them gives
            // one unbroken line.
            result = result.replace("\n", "");
        } catch (UnsupportedEncodingException e) {
        }
        // Stays null only if the UTF-8 encoding fails, since that exception is swallowed.
        return result;
    }

    public static String sha1(String s) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            result = byteToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Empty string when the digest or the encoding fails, after the stack trace is printed.
        return result;
    }

    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x formats a byte as unsigned, so -1 becomes "ff" and 10 becomes "0a"; the 20
            // SHA-1 bytes give 40 lowercase chars.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }
}

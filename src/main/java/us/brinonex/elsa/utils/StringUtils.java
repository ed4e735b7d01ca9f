/*
 * Static string helpers for display text, file names, hashing and input checks. Most methods
 * handle null and blank input through isNullOrEmpty, which treats a string of only whitespace the
 * same as null. capitalizeOnStress asks isStressedIndex about each character and upper-cases those
 * inside any marker's inclusive range. getWordIndexesFromOffset walks outward from a caret
 * position to find the edges of a word. The class holds no state, so its methods can be called in
 * any order.
 */
package us.brinonex.elsa.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

public class StringUtils {

    /**
     * Treats each marker's range as inclusive at both ends. An empty marker list gives false, so
     * nothing gets upper-cased.
     */
    private static boolean isStressedIndex(int index, List<WordStressMarker> stressMarkers) {
        for (WordStressMarker marker : stressMarkers) {
            if (index >= marker.getStartIndex() && index <= marker.getEndIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the result one character at a time and tests each index against all markers, so the
     * cost grows with text length times marker count. For example, "abc" with one marker spanning
     * 1 to 2 becomes "aBC".
     */
    public static String capitalizeOnStress(String phoneme, List<WordStressMarker> stressMarkers) {
        StringBuilder builder = new StringBuilder(phoneme.length());
        for (int i = 0; i < phoneme.length(); i++) {
            char currentChar = phoneme.charAt(i);
            if (isStressedIndex(i, stressMarkers)) {
                currentChar = Character.toUpperCase(currentChar);
            }
            builder.append(currentChar);
        }
        return builder.toString();
    }

    /**
     * Switches the whole word between singular and plural, in both capitalized and lowercase form,
     * depending on count. With count 1, "3 Words left" becomes "3 Word left"; with any other
     * count, including 0, "Word" becomes "Words". Word boundaries stop "Wordy" from changing. Null
     * or blank input returns an empty string.
     */
    public static String changeWordString(int count, String original) {
        if (isNullOrEmpty(original)) {
            return "";
        }
        String changed = (count == 1) ? original.replaceAll("\\bWords\\b", "Word") : original.replaceAll("\\bWord\\b", "Words");
        changed = (count == 1) ? changed.replaceAll("\\bwords\\b", "word") : changed.replaceAll("\\bword\\b", "words");
        return changed;
    }

    /**
     * Case-insensitive substring test. Lowercasing with the root locale keeps the result
     * independent of the device language. A blank needle or a blank haystack gives false, not a
     * match.
     */
    public static boolean contains(String element, String original) {
        boolean contains;

        if (isNullOrEmpty(original) || isNullOrEmpty(element)) {
            contains = false;
        } else {
            contains = original.toLowerCase(Locale.ROOT).contains(element.toLowerCase(Locale.ROOT));
        }

        return contains;
    }

    /**
     * Joins the parts with underscores and adds a fixed .wav suffix: type "a", id "7" and score 90
     * give "a_7_90.wav".
     */
    public static String createFavoriteAudioFileName(String typeId, String referenceId, int elsaScore) {
        return typeId + "_" + referenceId + "_" + elsaScore + ".wav";
    }

    /**
     * The extension is appended directly after the score, so the caller must include any leading
     * dot.
     */
    public static String createSummaryAudioFileName(String contentVersion, String lessonId, int elsaScore, String extension) {
        return contentVersion + "_" + lessonId + "_" + elsaScore + extension;
    }

    /**
     * Case-insensitive equality in which two blank or null strings count as unequal.
     */
    public static boolean equals(String checkText, String compareText) {
        return !isNullOrEmpty(checkText) && !isNullOrEmpty(compareText) && checkText.equalsIgnoreCase(compareText);

    }

    /**
     * Returns the digest as lowercase hex text, or an empty string when MD5 is unavailable.
     * getBytes uses the platform default charset.
     */
    public static String getMd5(String input) {
        String md5 = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(input.getBytes());
            // Signum 1 makes the digest read as a positive number, so toString(16) prints no minus
            // sign but drops leading zero digits.
            BigInteger bigInt = new BigInteger(1, messageDigest);
            md5 = bigInt.toString(16);

            // Now we need to zero pad it if you actually want the full 32 chars.
            while (md5.length() < 32) {
                md5 = TextUtils.concat("0" + md5).toString();
            }
        } catch (NoSuchAlgorithmException e) {

        }
        return md5;
    }

    /**
     * Replaces every "f$" with heardAsPR and every "r$" with realFeelPR, using "$5" for whichever
     * of the two is blank. For example, "f$ and r$" with heardAs "x" and a blank realFeel becomes
     * "x and $5".
     */
    public static String getPRFormattedString(String realFeelIpa, String realFeelPR, String heardAsPR) {
        if (isNullOrEmpty(realFeelIpa)) {
            return "";
        }

        String formattedString = realFeelIpa;
        String rPR = isNullOrEmpty(realFeelPR) ? "$5" : realFeelPR;
        String fPR = isNullOrEmpty(heardAsPR) ? "$5" : heardAsPR;

        formattedString = formattedString.replace("f$", fPR);
        formattedString = formattedString.replace("r$", rPR);

        return formattedString;
    }

    /**
     * Looks up a string resource by its name at run time. Returns fallback when the key is blank,
     * when no resource has that name (id 0), or when the resource text is blank.
     */
    public static String getStringFromKey(Context context, String key, @NonNull String fallback) {
        String result = fallback;

        if (!isNullOrEmpty(key)) {
            // Get the id based on the key
            int stringId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (stringId != 0 && !StringUtils.isNullOrEmpty(context.getString(stringId))) {
                // Valid key and value
                result = context.getString(stringId);
            }
        }

        return result;
    }

    public static String getUsernameFromEmailId(String emailId) {
        if (isNullOrEmpty(emailId)) {
            return "";
        }
        // Keeps the text before the first '@', or the whole text when there is none.
        int atIndex = emailId.indexOf("@");
        return atIndex < 0 ? emailId : emailId.substring(0, atIndex);
    }

    /**
     * Returns the inclusive {start, end} indexes of the word around indexOffset, with words split
     * by spaces and newlines. For "hi there." at offset 4 the start scan stops at the space at 2
     * and the end scan runs off the text (9), then steps back over "." to 7, giving {3, 7}.
     */
    public static int[] getWordIndexesFromOffset(String text, int indexOffset) {
        int[] index = new int[2];

        try {
            // An offset equal to the length, or one that sits on a space, moves one place left so
            // a caret just after a word still selects it. A negative or too-large offset throws in
            // charAt and yields {-1, -1}.
            if (indexOffset == text.length() || text.charAt(indexOffset) == ' ')
                indexOffset--;
        } catch (StringIndexOutOfBoundsException e) {
            index[0] = -1;
            index[1] = -1;
            return index;
        }

        int startIndex = indexOffset;
        // Scans left to the nearest space or newline. Running off the front throws, and the catch
        // pins the start to 0.
        while (true) {
            try {
                if (text.charAt(startIndex) == ' ')
                    break;
                if (text.charAt(startIndex) == '\n')
                    break;
            } catch (StringIndexOutOfBoundsException e) {
                startIndex = 0;
                break;
            }

            startIndex--;
        }

        // Skip an opening quote right after the separator
        try {
            if (text.charAt(startIndex + 1) == '"')
                startIndex = startIndex + 1;
        } catch (StringIndexOutOfBoundsException e) {
        }

        int endIndex = indexOffset;

        // Scans right to the next space or newline. Reaching the end throws, and the catch sets
        // endIndex to the length so the step-back loop starts at the last character.
        try {
            while (true) {
                if (text.charAt(endIndex) == ' ')
                    break;

                if (text.charAt(endIndex) == '\n')
                    break;

                endIndex += 1;
            }

        } catch (StringIndexOutOfBoundsException e) {
            endIndex = text.length();
        }

        // Step back to the last letter or digit of the word
        do {
            endIndex--;
        } while (endIndex > 0 && !Character.isLetterOrDigit(text.charAt(endIndex)));

        // A nonzero start holds the separator's index, or the skipped quote's, so adding one
        // points at the word's first character. A start of 0 means the scan ran off the front of
        // the text.
        index[0] = startIndex != 0 ? startIndex + 1 : startIndex;
        index[1] = endIndex;

        return index;
    }

    /**
     * Checks that start and end fit the source: the source is not blank, start is not negative,
     * end is within the length, and end is not before start. start == end passes, which is an
     * empty range.
     */
    public static boolean hasSubstring(String source, int start, int end) {
        return !isNullOrEmpty(source)
                && start >= 0
                && end <= source.length()
                && (end - start) >= 0;
    }

    /**
     * Accepts one optional leading minus followed only by ASCII digits, with no length limit.
     * "-12" passes, while "+5", "1.0", " 7" and a lone "-" fail. A true result does not mean the
     * value fits in an int.
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts a string as empty when it holds only characters that trim removes, so "  \n" counts
     * as empty.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty() || string.trim().isEmpty();
    }

    /**
     * Both Android's URL check and the WEB_URL pattern must accept the whole string. Any exception
     * from either check is reported as false.
     */
    public static boolean isValidURLString(String urlString) {

        if (isNullOrEmpty(urlString)) {
            return false;
        }

        try {
            return URLUtil.isValidUrl(urlString) && Patterns.WEB_URL.matcher(urlString).matches();

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Counts runs of non-whitespace after trimming: "  two  words " gives 2, and null or blank
     * text gives 0.
     */
    public static int wordsCount(@Nullable String sentence) {
        if (sentence != null && !StringUtils.isNullOrEmpty(sentence.trim())) {
            return sentence.trim().split("\\s+").length;
        } else {
            return 0;
        }
    }
}

/*
 * Provides strip for runtimes that lack String.strip. It moves start forward past leading
 * whitespace code points, then moves end back toward start past trailing ones. Both loops step by
 * charCount, so surrogate pairs stay whole, and input that is all whitespace returns an empty
 * string.
 */
package com.tellalix.chipdnamobile;

public final class StringBackport {
    // Removes leading and trailing whitespace code points, as String.strip() does
    public static String strip(String string) {
        int length = string.length();
        int start, end;

        for (start = 0; start < length; start += Character.charCount(Character.codePointAt(string, start))) {
            int c = string.codePointAt(start);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }

        for (end = length; end > start; end -= Character.charCount(Character.codePointBefore(string, end))) {
            int c = Character.codePointBefore(string, end);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }

        return string.substring(start, end);
    }
}

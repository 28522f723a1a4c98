package util;

/** Starts a StringBuilder with two strings, for callers that append more. */
public final class StringBuilderUtil {

    public static StringBuilder concat(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}

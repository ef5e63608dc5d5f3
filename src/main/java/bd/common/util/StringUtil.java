/*
 * Small string helpers for null checks, joining items with a separator, removing markup tags and
 * removing surrounding quotes. All separate overloads lead into the emitter version, which
 * converts each item as it goes.
 */
package bd.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Matches from a "<" to the nearest ">", with no nesting, so "<b>x</b>" becomes "x".
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

    public static boolean emptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    public static String nullAsEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The items' strings with the separator between them. */
    public static String separate(Iterable<?> items, String separator) {
        // String.valueOf turns a null item into "null".
        return separate(items, separator, String::valueOf);
    }

    public static String separate(Object[] items, String separator) {
        return separate(Arrays.asList(items), separator);
    }

    /** The strings that the emitter makes of the items, with the separator between them. */
    public static <T> String separate(Iterable<T> items, String separator, Fun<? super T, String> emitter) {
        StringBuilder sb = new StringBuilder();
        for (T item : items) {
            // A non-empty builder means an item came before, so [1, 2, 3] with ", " gives "1, 2,
            // 3"; no items give "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(emitter.eval(item));
        }
        return sb.toString();
    }

    /** The strings joined with the separator between them. */
    public static String concatenate(Collection<String> strings, String separator) {
        return String.join(separator, strings);
    }

    /** The text without its markup tags. */
    public static String stripHtmlTags(String html) {
        return HTML_TAG.matcher(html).replaceAll("");
    }

    /** Takes away one pair of matching single or double quotes around the text. */
    public static String stripQuotes(String s) {
        // At least two characters are needed, so a lone quote is kept; "'abc'" gives "abc", while
        // "'abc\"" stays as it is.
        if (s.length() >= 2) {
            char first = s.charAt(0);
            if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }
}

package X;

import java.util.Locale;

/**
 * The hashCode and toString steps of X.d under the names TgFallbackConfig and
 * PrefsFetchCoroutine call.
 */
public final class HashCombiner {
    public static int hashString(String value, int h, int m) {
        return d.g(value, h, m);
    }

    public static int hashInt(int value, int h, int m) {
        return d.d(value, h, m);
    }

    public static String appendClosing(StringBuilder sb, String a, String b) {
        return d.m(sb, a, b);
    }

    public static String lowercase(Locale locale, String name, String s, Locale locale2, String message) {
        return d.n(locale, name, s, locale2, message);
    }
}

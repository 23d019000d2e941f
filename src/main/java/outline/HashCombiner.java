package outline;

import java.util.Locale;

/**
 * The string and hash steps of X.d under the names JsonParser, RoutingPolicy and SwitchDecision
 * call.
 */
public final class HashCombiner {
    /**
     * Message with the index appended, e.g. (7, "Invalid null at ") gives "Invalid null at 7".
     */
    public static String withIndex(int index, String message) {
        return message + index;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String lowercase(Locale locale, String name, String s, Locale locale2, String message) {
        return X.d.n(locale, name, s, locale2, message);
    }

    public static int hashString(String value, int h, int m) {
        return X.d.g(value, h, m);
    }

    public static int hashBoolean(int h, int m, boolean value) {
        return X.d.f(h, m, value);
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return X.d.m(sb, a, b);
    }
}

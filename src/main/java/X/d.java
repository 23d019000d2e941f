package X;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shared code that the data classes' hashCode and toString bodies and a few string helpers call.
 * The hash steps add one field's hash to h and multiply by m.
 */
public final class d {
    public static int d(int value, int h, int m) {
        return (h + Integer.hashCode(value)) * m;
    }

    public static int e(int h, int m, long value) {
        return (h + Long.hashCode(value)) * m;
    }

    public static int f(int h, int m, boolean value) {
        return (h + Boolean.hashCode(value)) * m;
    }

    public static int g(String value, int h, int m) {
        return (h + value.hashCode()) * m;
    }

    public static String j(String a, int b, String c, int e) {
        return a + b + c + e;
    }

    public static String k(String a, String b) {
        return a + b;
    }

    public static String m(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Lower-cases s with locale2; the first two arguments are the null check of the locale field
     * that was read.
     */
    public static String n(Locale locale, String name, String s, Locale locale2, String message) {
        Intrinsics.checkNotNullExpressionValue(locale, name);
        String lower = s.toLowerCase(locale2);
        Intrinsics.checkNotNullExpressionValue(lower, message);
        return lower;
    }
}

package util;

/**
 * The hashCode and toString steps of X.d under the names ClashConnectionInfo, ServerNodeSummary
 * and ThemeTokens call.
 */
public final class HashCombiner {
    public static int addInt(int value, int h, int m) {
        return X.d.d(value, h, m);
    }

    public static int addString(String value, int h, int m) {
        return X.d.g(value, h, m);
    }

    public static int addLong(int h, int m, long value) {
        return X.d.e(h, m, value);
    }

    public static int addBoolean(int h, int m, boolean value) {
        return X.d.f(h, m, value);
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return X.d.m(sb, a, b);
    }
}

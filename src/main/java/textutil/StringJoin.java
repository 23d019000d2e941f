package textutil;

/**
 * Message with a count appended, e.g. (3, "Saved: ") gives "Saved: 3".
 */
public final class StringJoin {
    public static String join(int count, String prefix) {
        return prefix + count;
    }
}

package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.vpn.util.VpnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Hand-written recursive-descent JSON reader over one string. position is a cursor shared by every
 * method. Each parse call starts at it and leaves it just past what it consumed, so nothing checks
 * for text after the top-level value.
 */
public final class JsonParser {
    /** 0 selects the lenient string and whitespace rules, any other value the strict ones. */
    public final int mode;
    public final String json;
    public int position;

    public JsonParser(int i, String str) {
        this.mode = i;
        this.json = str;
    }

    /**
     * Consumes exactly c at the cursor or throws. End of input counts as a mismatch.
     */
    public final void expectChar(char c) {
        int charAtIndex = this.position;
        String str = this.json;
        if (charAtIndex >= str.length() || str.charAt(charAtIndex) != c) {
            throw new IllegalArgumentException("Expected '" + c + "' at index " + this.position);
        }
        this.position = charAtIndex + 1;
    }

    /**
     * Advances by literal.length() only when the text at the cursor starts with literal. What
     * follows is not checked, so "trueish" consumes "true" and leaves "ish" for the caller.
     */
    public final void expectLiteral(String literal, Boolean value) {
        int i = this.position;
        if (!StringsKt.startsWith(this.json, literal, i, false)) {
            throw new IllegalArgumentException("Invalid literal at index " + this.position);
        }
        this.position = literal.length() + i;
    }

    /**
     * Object reader used by parseValue. A duplicate key overwrites the earlier value but keeps
     * that key's original slot in the LinkedHashMap order.
     */
    public final LinkedHashMap parseObject() {
        expectChar('{');
        skipWhitespace();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        int i = this.position;
        String str = this.json;
        // Only a '}' right after the brace and whitespace makes an empty object. Any other
        // character enters the member loop.
        if (i >= str.length() || str.charAt(i) != '}') {
            while (true) {
                skipWhitespace();
                int i2 = this.position;
                // Reached after '{' or a ','. A trailing comma, as in {"a":1,}, therefore ends
                // here and throws at the bottom.
                if (i2 >= str.length() || str.charAt(i2) != '\"') {
                    break;
                }
                String key = parseString();
                skipWhitespace();
                expectChar(':');
                linkedHashMap.put(key, parseValue());
                skipWhitespace();
                int i3 = this.position;
                if (i3 >= str.length()) {
                    throw new IllegalArgumentException("Unterminated JSON object");
                }
                char charAt = str.charAt(i3);
                // Only ',' loops for another member and '}' finishes. Anything else is an error
                // reported at the cursor.
                if (charAt != ',') {
                    if (charAt != '}') {
                        throw new IllegalArgumentException("Expected ',' or '}' at index " + this.position);
                    }
                    this.position = i3 + 1;
                    return linkedHashMap;
                }
                this.position = i3 + 1;
            }
            throw new IllegalArgumentException("Expected string key at index " + this.position);
        }
        this.position = i + 1;
        return linkedHashMap;
    }

    public final String parseString() {
        // In lenient mode control characters pass through unescaped. The hex digits go straight to
        // Integer.parseInt, whose NumberFormatException is also an IllegalArgumentException.
        if (this.mode == 0) {
            // Skips the opening quote without checking it
            this.position++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                int i = this.position;
                String str = this.json;
                if (i >= str.length()) {
                    throw new IllegalArgumentException("Unterminated string");
                }
                this.position = i + 1;
                char charAt = str.charAt(i);
                if (charAt == '\"') {
                    String result = sb.toString();
                    Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                    return result;
                }
                if (charAt == '\\') {
                    if (this.position >= str.length()) {
                        throw new IllegalArgumentException("Unterminated escape");
                    }
                    char charAt2 = str.charAt(this.position++);
                    if (charAt2 == '\"' || charAt2 == '\\' || charAt2 == '/') {
                        sb.append(charAt2);
                    } else if (charAt2 == 'b') {
                        sb.append('\b');
                    } else if (charAt2 == 'f') {
                        sb.append('\f');
                    } else if (charAt2 == 'n') {
                        sb.append('\n');
                    } else if (charAt2 == 'r') {
                        sb.append('\r');
                    } else if (charAt2 == 't') {
                        sb.append('\t');
                    } else if (charAt2 == 'u') {
                        // Four chars must follow the 'u'. With position 8, for example, the string
                        // must be at least 12 long.
                        if (this.position + 4 > str.length()) {
                            throw new IllegalArgumentException("Invalid unicode escape");
                        }
                        int start = this.position;
                        String substring = str.substring(start, start + 4);
                        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                        VpnUtils.checkRadix(16);
                        sb.append((char) Integer.parseInt(substring, 16));
                        this.position += 4;
                    } else {
                        throw new IllegalArgumentException("Invalid escape '\\" + charAt2 + "'");
                    }
                } else {
                    sb.append(charAt);
                }
            }
        }
        // Strict mode verifies the opening quote, unlike the lenient branch.
        expectChar('\"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            int i = this.position;
            String str = this.json;
            if (i >= str.length()) {
                throw new IllegalArgumentException("Unterminated JSON string");
            }
            int i2 = i + 1;
            this.position = i2;
            char charAt = str.charAt(i);
            if (charAt == '\"') {
                String result = sb.toString();
                Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                return result;
            }
            if (charAt == '\\') {
                if (i2 >= str.length()) {
                    throw new IllegalArgumentException("Unterminated escape sequence");
                }
                this.position = i + 2;
                char charAt2 = str.charAt(i2);
                if (charAt2 == '\"') {
                    sb.append('\"');
                } else if (charAt2 == '\\') {
                    sb.append('\\');
                } else if (charAt2 == '/') {
                    sb.append('/');
                } else if (charAt2 == 'b') {
                    sb.append('\b');
                } else if (charAt2 == 'f') {
                    sb.append('\f');
                } else if (charAt2 == 'n') {
                    sb.append('\n');
                } else if (charAt2 == 'r') {
                    sb.append('\r');
                } else if (charAt2 == 't') {
                    sb.append('\t');
                } else if (charAt2 == 'u') {
                    // i is the backslash, so the hex digits sit at i+2..i+5. A backslash at index
                    // 10 needs length 16.
                    if (i + 6 > str.length()) {
                        throw new IllegalArgumentException("Invalid \\u escape at index " + this.position);
                    }
                    String substring = str.substring(i + 2, i + 6);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    Integer hexValue = StringsKt.toIntOrNull(substring, 16);
                    if (hexValue == null) {
                        throw new IllegalArgumentException("Invalid hex '\\u" + substring + "'");
                    }
                    sb.append((char) hexValue.intValue());
                    this.position += 4;
                } else {
                    throw new IllegalArgumentException("Invalid escape '\\" + charAt2 + "'");
                }
            } else {
                // Raw characters below U+0020 are refused inside strings and must arrive escaped.
                if (charAt < ' ') {
                    throw new IllegalArgumentException("Unescaped control character in string");
                }
                sb.append(charAt);
            }
        }
    }

    /**
     * Looser value reader that recurses into itself, not into parseValue. It returns
     * LinkedHashMap, ArrayList, String, Boolean, Long, Double or null. Numbers are scanned without
     * grammar checks.
     */
    public final Serializable parseSerializable() {
        skipWhitespace();
        int i = this.position;
        String str = this.json;
        if (i >= str.length()) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        char charAt = str.charAt(i);
        // This method keeps its own object loop. A non-string key or a missing ':' fails at once,
        // and a trailing comma fails as a missing key.
        if (charAt == '{') {
            this.position = i + 1;
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            skipWhitespace();
            if (this.position >= str.length() || str.charAt(this.position) != '}') {
                while (true) {
                    skipWhitespace();
                    int i2 = this.position;
                    if (i2 >= str.length() || str.charAt(i2) != '\"') {
                        throw new IllegalArgumentException("Expected key at " + this.position);
                    }
                    String key = parseString();
                    skipWhitespace();
                    int i3 = this.position;
                    if (i3 >= str.length() || str.charAt(i3) != ':') {
                        throw new IllegalArgumentException("Expected ':' at " + this.position);
                    }
                    this.position = i3 + 1;
                    linkedHashMap.put(key, parseSerializable());
                    skipWhitespace();
                    int i4 = this.position;
                    if (i4 >= str.length()) {
                        throw new IllegalArgumentException("Unterminated object");
                    }
                    char charAt2 = str.charAt(i4);
                    if (charAt2 != ',') {
                        if (charAt2 != '}') {
                            throw new IllegalArgumentException("Expected ',' or '}' at " + this.position);
                        }
                        this.position = i4 + 1;
                        return linkedHashMap;
                    }
                    this.position = i4 + 1;
                }
            } else {
                this.position++;
                return linkedHashMap;
            }
        } else if (charAt == '[') {
            this.position = i + 1;
            ArrayList arrayList = new ArrayList();
            skipWhitespace();
            if (this.position >= str.length() || str.charAt(this.position) != ']') {
                while (true) {
                    arrayList.add(parseSerializable());
                    skipWhitespace();
                    int i5 = this.position;
                    if (i5 >= str.length()) {
                        throw new IllegalArgumentException("Unterminated array");
                    }
                    char charAt3 = str.charAt(i5);
                    if (charAt3 != ',') {
                        if (charAt3 != ']') {
                            throw new IllegalArgumentException("Expected ',' or ']' at " + this.position);
                        }
                        this.position = i5 + 1;
                        return arrayList;
                    }
                    this.position = i5 + 1;
                }
            } else {
                this.position++;
                return arrayList;
            }
        } else if (charAt == '\"') {
            return parseString();
        } else {
            // Either literal may follow 't' or 'f'. Which one is taken depends only on the prefix
            // that matches.
            if (charAt == 't' || charAt == 'f') {
                if (StringsKt.startsWith(str, "true", this.position, false)) {
                    this.position += 4;
                    return Boolean.TRUE;
                } else if (StringsKt.startsWith(str, "false", this.position, false)) {
                    this.position += 5;
                    return Boolean.FALSE;
                } else {
                    throw new IllegalArgumentException("Invalid boolean at " + this.position);
                }
            } else if (charAt == 'n') {
                if (StringsKt.startsWith(str, "null", this.position, false)) {
                    this.position += 4;
                    return null;
                }
                throw new IllegalArgumentException("Invalid null at " + this.position);
            } else if (charAt != '-' && !('0' <= charAt && charAt < ':')) {
                throw new IllegalArgumentException("Unexpected char '" + charAt + "' at " + this.position);
            } else {
                int i6 = this.position;
                boolean z = false;
                if (str.charAt(i6) == '-') {
                    this.position++;
                }
                // Character.isDigit also accepts non-ASCII digits, unlike the '0'..'9' tests in
                // parseValue. Leading zeros are kept, so "007" is scanned whole.
                while (this.position < str.length() && Character.isDigit(str.charAt(this.position))) {
                    this.position++;
                }
                if (this.position < str.length() && str.charAt(this.position) == '.') {
                    this.position++;
                    while (this.position < str.length() && Character.isDigit(str.charAt(this.position))) {
                        this.position++;
                    }
                    z = true;
                }
                // An exponent marks the number as floating even with no digits after it. For
                // example, "1e" goes to Double.parseDouble, which rejects it.
                if (this.position < str.length() && (str.charAt(this.position) == 'e' || str.charAt(this.position) == 'E')) {
                    z = true;
                    this.position++;
                    if (this.position < str.length() && (str.charAt(this.position) == '+' || str.charAt(this.position) == '-')) {
                        this.position++;
                    }
                    while (this.position < str.length() && Character.isDigit(str.charAt(this.position))) {
                        this.position++;
                    }
                }
                String substring = str.substring(i6, this.position);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                // A '.' or an exponent always gives a Double, e.g. "2.0" yields 2.0, not 2.
                if (z) {
                    return Double.valueOf(Double.parseDouble(substring));
                }
                // Whole-number text tries Long first. If parseLongOrNull gives null, the text is
                // retried as a double instead of failing.
                Long longValue = VpnUtils.parseLongOrNull(substring);
                if (longValue != null) {
                    return longValue;
                }
                return Double.valueOf(Double.parseDouble(substring));
            }
        }
    }

    /**
     * Value reader that follows the JSON number grammar. Objects go through parseObject; arrays
     * and scalars are handled inline.
     */
    public final Object parseValue() {
        skipWhitespace();
        int i = this.position;
        String str = this.json;
        if (i >= str.length()) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        char charAt = str.charAt(i);
        if (charAt == '{') {
            return parseObject();
        }
        if (charAt == '[') {
            expectChar('[');
            skipWhitespace();
            ArrayList arrayList = new ArrayList();
            if (this.position >= str.length() || str.charAt(this.position) != ']') {
                while (true) {
                    arrayList.add(parseValue());
                    skipWhitespace();
                    int i2 = this.position;
                    if (i2 >= str.length()) {
                        throw new IllegalArgumentException("Unterminated JSON array");
                    }
                    char charAt2 = str.charAt(i2);
                    if (charAt2 != ',') {
                        if (charAt2 != ']') {
                            throw new IllegalArgumentException("Expected ',' or ']' at index " + this.position);
                        }
                        this.position = i2 + 1;
                        return arrayList;
                    }
                    this.position = i2 + 1;
                }
            } else {
                this.position++;
                return arrayList;
            }
        } else if (charAt == '\"') {
            return parseString();
        } else {
            if (charAt == 't') {
                expectLiteral("true", Boolean.TRUE);
                return Boolean.TRUE;
            } else if (charAt == 'f') {
                expectLiteral("false", Boolean.FALSE);
                return Boolean.FALSE;
            } else if (charAt == 'n') {
                expectLiteral("null", null);
                return null;
            } else {
                if (charAt != '-' && ('0' > charAt || charAt >= ':')) {
                    throw new IllegalArgumentException("Unexpected character '" + str.charAt(this.position) + "' at index " + this.position);
                }
                int i3 = this.position;
                if (str.charAt(i3) == '-') {
                    this.position++;
                }
                // A lone '-', or '-' followed by a non-digit, is rejected here.
                if (this.position >= str.length() || str.charAt(this.position) < '0' || str.charAt(this.position) >= ':') {
                    throw new IllegalArgumentException("Invalid number at index " + i3);
                }
                // A leading '0' stands alone. "012" yields 0 and leaves the cursor on '1', which
                // the enclosing array or object then rejects.
                if (str.charAt(this.position) != '0') {
                    while (this.position < str.length()) {
                        char charAt3 = str.charAt(this.position);
                        if ('0' > charAt3 || charAt3 >= ':') {
                            break;
                        }
                        this.position++;
                    }
                } else {
                    this.position++;
                }
                boolean z = false;
                if (this.position < str.length() && str.charAt(this.position) == '.') {
                    z = true;
                    this.position++;
                    // At least one digit must follow '.', so "1." fails.
                    if (this.position >= str.length() || str.charAt(this.position) < '0' || str.charAt(this.position) >= ':') {
                        throw new IllegalArgumentException("Invalid fractional number at index " + i3);
                    }
                    while (this.position < str.length()) {
                        char charAt4 = str.charAt(this.position);
                        if ('0' > charAt4 || charAt4 >= ':') {
                            break;
                        }
                        this.position++;
                    }
                }
                if (this.position < str.length() && (str.charAt(this.position) == 'e' || str.charAt(this.position) == 'E')) {
                    z = true;
                    this.position++;
                    if (this.position < str.length() && (str.charAt(this.position) == '+' || str.charAt(this.position) == '-')) {
                        this.position++;
                    }
                    // A digit must follow the optional sign, so "1e+" fails.
                    if (this.position >= str.length() || str.charAt(this.position) < '0' || str.charAt(this.position) >= ':') {
                        throw new IllegalArgumentException("Invalid exponent at index " + i3);
                    }
                    while (this.position < str.length()) {
                        char charAt5 = str.charAt(this.position);
                        if ('0' > charAt5 || charAt5 >= ':') {
                            break;
                        }
                        this.position++;
                    }
                }
                String substring = str.substring(i3, this.position);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                if (z) {
                    Double d = null;
                    try {
                        // Double.parseDouble only runs on text toDoubleOrNull accepts. Rejected or
                        // unparsable text ends in "Invalid float".
                        if (StringsKt.toDoubleOrNull(substring) != null) {
                            d = Double.parseDouble(substring);
                        }
                    } catch (NumberFormatException ignored) {
                        // reported as an invalid float below
                    }
                    if (d != null) {
                        return d;
                    }
                    throw new IllegalArgumentException("Invalid float '" + substring + "'");
                }
                // Integer text that parseLongOrNull rejects is an error here, whereas
                // parseSerializable falls back to a Double.
                Long longValue = StringsKt.toLongOrNull(substring);
                if (longValue != null) {
                    return longValue;
                }
                throw new IllegalArgumentException("Invalid integer '" + substring + "'");
            }
        }
    }

    /**
     * Lenient mode defers to VpnUtils.isWhitespaceChar. Strict mode skips only space, tab, LF and CR.
     */
    public final void skipWhitespace() {
        if (this.mode == 0) {
            while (this.position < this.json.length() && VpnUtils.isWhitespaceChar(this.json.charAt(this.position))) {
                this.position++;
            }
            return;
        }
        while (true) {
            int i = this.position;
            String str = this.json;
            if (i < str.length()) {
                char charAt = str.charAt(this.position);
                if (charAt == ' ' || charAt == '\t' || charAt == '\n' || charAt == '\r') {
                    this.position++;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }
}

/*
 * Parses JSON text by recursive descent over one string, with every method reading and advancing
 * the shared cursor position instead of returning offsets. There are two entry points, parseValue
 * and parseSerializable. parseValue uses parseObject for objects and enforces the JSON number
 * grammar. parseSerializable scans numbers loosely and leaves the final check to the Long and
 * Double parsers. Both build LinkedHashMap for objects and ArrayList for arrays, and return
 * String, Boolean, null, Long or Double for other values. Errors are IllegalArgumentException,
 * usually naming the index. The cursor is never reset, and no method checks for text after the
 * top-level value.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.vpn.util.VpnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class JsonParser {
    /** 0 selects the lenient string and whitespace rules, any other value the strict ones. */
    public final int mode;
    /**
     * Never modified. Every read is preceded by a bounds check against its length.
     */
    public final String json;
    /**
     * Index of the next unread character, starting at 0. After a value parses, it points just past
     * that value, which lets a caller detect trailing text.
     */
    public int position;

    public JsonParser(int mode, String json) {
        this.mode = mode;
        this.json = json;
    }

    /**
     * Consumes exactly one matching character. On a mismatch or at end of input it throws and
     * leaves position unchanged. For example, with json "{}" at 0, expectChar('{') moves position
     * to 1.
     */
    public final void expectChar(char c) {
        int pos = this.position;
        String str = this.json;
        if (pos >= str.length() || str.charAt(pos) != c) {
            throw new IllegalArgumentException("Expected '" + c + "' at index " + this.position);
        }
        this.position = pos + 1;
    }

    /**
     * Matches case-sensitively at the cursor and advances by the literal length. Input "trueish"
     * therefore passes expectLiteral("true"), leaving the cursor on 'i' for the caller's separator
     * check to reject.
     */
    public final void expectLiteral(String literal, Boolean value) {
        int i = this.position;
        if (!StringsKt.startsWith(this.json, literal, i, false)) {
            throw new IllegalArgumentException("Invalid literal at index " + this.position);
        }
        this.position = literal.length() + i;
    }

    /**
     * Reads one object starting at '{' and returns after its closing '}'. Keys go through
     * parseString and values through parseValue. A repeated key replaces the earlier value, but
     * the LinkedHashMap keeps that key at its first insertion position.
     */
    public final LinkedHashMap parseObject() {
        expectChar('{');
        skipWhitespace();
        LinkedHashMap map = new LinkedHashMap();
        int i = this.position;
        String str = this.json;
        // A '}' right after '{' and optional whitespace takes the fast path, so "{ }" yields an
        // empty map.
        if (i >= str.length() || str.charAt(i) != '}') {
            while (true) {
                skipWhitespace();
                int keyPos = this.position;
                // Anything but a quote where a key should start leaves the loop for the "Expected
                // string key" error. This is how a trailing comma, as in {"a":1,}, is rejected.
                if (keyPos >= str.length() || str.charAt(keyPos) != '\"') {
                    break;
                }
                String key = parseString();
                skipWhitespace();
                expectChar(':');
                map.put(key, parseValue());
                skipWhitespace();
                int sepPos = this.position;
                // The input ended after a value with no closing brace, as in {"a":1.
                if (sepPos >= str.length()) {
                    throw new IllegalArgumentException("Unterminated JSON object");
                }
                char sep = str.charAt(sepPos);
                if (sep != ',') {
                    if (sep != '}') {
                        throw new IllegalArgumentException("Expected ',' or '}' at index " + this.position);
                    }
                    this.position = sepPos + 1;
                    return map;
                }
                this.position = sepPos + 1;
            }
            throw new IllegalArgumentException("Expected string key at index " + this.position);
        }
        this.position = i + 1;
        return map;
    }

    /**
     * Returns the unescaped contents and leaves the cursor just past the closing quote. Mode 0
     * takes the first block. Any other mode checks the opening quote and rejects raw control
     * characters.
     */
    public final String parseString() {
        if (this.mode == 0) {
            // Skips the opening quote without checking it
            this.position++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                int i = this.position;
                String str = this.json;
                // In this mode characters below space are copied as they are; only the other mode
                // rejects them.
                if (i >= str.length()) {
                    throw new IllegalArgumentException("Unterminated string");
                }
                this.position = i + 1;
                char c = str.charAt(i);
                if (c == '\"') {
                    String result = sb.toString();
                    Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                    return result;
                }
                if (c == '\\') {
                    if (this.position >= str.length()) {
                        throw new IllegalArgumentException("Unterminated escape");
                    }
                    char escaped = str.charAt(this.position++);
                    if (escaped == '\"' || escaped == '\\' || escaped == '/') {
                        sb.append(escaped);
                    } else if (escaped == 'b') {
                        sb.append('\b');
                    } else if (escaped == 'f') {
                        sb.append('\f');
                    } else if (escaped == 'n') {
                        sb.append('\n');
                    } else if (escaped == 'r') {
                        sb.append('\r');
                    } else if (escaped == 't') {
                        sb.append('\t');
                    } else if (escaped == 'u') {
                        if (this.position + 4 > str.length()) {
                            throw new IllegalArgumentException("Invalid unicode escape");
                        }
                        int start = this.position;
                        String hex = str.substring(start, start + 4);
                        Intrinsics.checkNotNullExpressionValue(hex, "substring(...)");
                        VpnUtils.checkRadix(16);
                        sb.append((char) Integer.parseInt(hex, 16));
                        this.position += 4;
                    } else {
                        throw new IllegalArgumentException("Invalid escape '\\" + escaped + "'");
                    }
                } else {
                    sb.append(c);
                }
            }
        }
        // Unlike the mode 0 path, this checks that the cursor is on a quote.
        expectChar('\"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            int i = this.position;
            String str = this.json;
            if (i >= str.length()) {
                throw new IllegalArgumentException("Unterminated JSON string");
            }
            int next = i + 1;
            this.position = next;
            char c = str.charAt(i);
            if (c == '\"') {
                String result = sb.toString();
                Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                return result;
            }
            if (c == '\\') {
                if (next >= str.length()) {
                    throw new IllegalArgumentException("Unterminated escape sequence");
                }
                this.position = i + 2;
                char escaped = str.charAt(next);
                if (escaped == '\"') {
                    sb.append('\"');
                } else if (escaped == '\\') {
                    sb.append('\\');
                } else if (escaped == '/') {
                    sb.append('/');
                } else if (escaped == 'b') {
                    sb.append('\b');
                } else if (escaped == 'f') {
                    sb.append('\f');
                } else if (escaped == 'n') {
                    sb.append('\n');
                } else if (escaped == 'r') {
                    sb.append('\r');
                } else if (escaped == 't') {
                    sb.append('\t');
                } else if (escaped == 'u') {
                    // The backslash is at i, 'u' at i+1 and the hex digits at i+2 to i+5. For
                    // example, i = 10 needs a length of at least 16.
                    if (i + 6 > str.length()) {
                        throw new IllegalArgumentException("Invalid \\u escape at index " + this.position);
                    }
                    String hex = str.substring(i + 2, i + 6);
                    Intrinsics.checkNotNullExpressionValue(hex, "substring(...)");
                    // A null result here gives a message that names the bad hex, rather than a
                    // NumberFormatException.
                    Integer hexValue = StringsKt.toIntOrNull(hex, 16);
                    if (hexValue == null) {
                        throw new IllegalArgumentException("Invalid hex '\\u" + hex + "'");
                    }
                    sb.append((char) hexValue.intValue());
                    this.position += 4;
                } else {
                    throw new IllegalArgumentException("Invalid escape '\\" + escaped + "'");
                }
            } else {
                // Characters U+0000 to U+001F must arrive escaped, for example a newline as \n.
                if (c < ' ') {
                    throw new IllegalArgumentException("Unescaped control character in string");
                }
                sb.append(c);
            }
        }
    }

    /**
     * Handles objects and arrays inline rather than calling parseObject, and recurses for nested
     * values. Keys still go through parseString, so mode rules apply to them. Number scanning only
     * collects characters; it rejects neither "1." nor leading zeros itself.
     */
    public final Serializable parseSerializable() {
        skipWhitespace();
        int i = this.position;
        String str = this.json;
        if (i >= str.length()) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        char c = str.charAt(i);
        if (c == '{') {
            this.position = i + 1;
            LinkedHashMap map = new LinkedHashMap();
            skipWhitespace();
            if (this.position >= str.length() || str.charAt(this.position) != '}') {
                while (true) {
                    skipWhitespace();
                    int keyPos = this.position;
                    if (keyPos >= str.length() || str.charAt(keyPos) != '\"') {
                        // A trailing comma such as {"a":1,} ends up here, because a quote is
                        // required after every comma.
                        throw new IllegalArgumentException("Expected key at " + this.position);
                    }
                    String key = parseString();
                    skipWhitespace();
                    int colonPos = this.position;
                    if (colonPos >= str.length() || str.charAt(colonPos) != ':') {
                        throw new IllegalArgumentException("Expected ':' at " + this.position);
                    }
                    this.position = colonPos + 1;
                    // Each value is parsed recursively, and whitespace is skipped again before the
                    // separator.
                    map.put(key, parseSerializable());
                    skipWhitespace();
                    int sepPos = this.position;
                    if (sepPos >= str.length()) {
                        throw new IllegalArgumentException("Unterminated object");
                    }
                    char sep = str.charAt(sepPos);
                    if (sep != ',') {
                        if (sep != '}') {
                            throw new IllegalArgumentException("Expected ',' or '}' at " + this.position);
                        }
                        this.position = sepPos + 1;
                        return map;
                    }
                    this.position = sepPos + 1;
                }
            } else {
                this.position++;
                return map;
            }
        } else if (c == '[') {
            this.position = i + 1;
            ArrayList list = new ArrayList();
            skipWhitespace();
            if (this.position >= str.length() || str.charAt(this.position) != ']') {
                while (true) {
                    list.add(parseSerializable());
                    skipWhitespace();
                    int sepPos = this.position;
                    if (sepPos >= str.length()) {
                        throw new IllegalArgumentException("Unterminated array");
                    }
                    char sep = str.charAt(sepPos);
                    if (sep != ',') {
                        if (sep != ']') {
                            throw new IllegalArgumentException("Expected ',' or ']' at " + this.position);
                        }
                        this.position = sepPos + 1;
                        return list;
                    }
                    this.position = sepPos + 1;
                }
            } else {
                this.position++;
                return list;
            }
        } else if (c == '\"') {
            return parseString();
        } else {
            // Both literals are tried whatever the first letter is, so "fals" throws "Invalid
            // boolean" rather than a partial match.
            if (c == 't' || c == 'f') {
                if (StringsKt.startsWith(str, "true", this.position, false)) {
                    this.position += 4;
                    return Boolean.TRUE;
                } else if (StringsKt.startsWith(str, "false", this.position, false)) {
                    this.position += 5;
                    return Boolean.FALSE;
                } else {
                    throw new IllegalArgumentException("Invalid boolean at " + this.position);
                }
            } else if (c == 'n') {
                if (StringsKt.startsWith(str, "null", this.position, false)) {
                    this.position += 4;
                    // JSON null becomes a Java null, which map.put and list.add store as an entry.
                    return null;
                }
                throw new IllegalArgumentException("Invalid null at " + this.position);
            } else if (c != '-' && !('0' <= c && c < ':')) {
                throw new IllegalArgumentException("Unexpected char '" + c + "' at " + this.position);
            } else {
                int numStart = this.position;
                boolean isFloating = false;
                if (str.charAt(numStart) == '-') {
                    this.position++;
                }
                while (this.position < str.length() && Character.isDigit(str.charAt(this.position))) {
                    this.position++;
                }
                if (this.position < str.length() && str.charAt(this.position) == '.') {
                    this.position++;
                    while (this.position < str.length() && Character.isDigit(str.charAt(this.position))) {
                        this.position++;
                    }
                    isFloating = true;
                }
                if (this.position < str.length() && (str.charAt(this.position) == 'e' || str.charAt(this.position) == 'E')) {
                    isFloating = true;
                    this.position++;
                    if (this.position < str.length() && (str.charAt(this.position) == '+' || str.charAt(this.position) == '-')) {
                        this.position++;
                    }
                    while (this.position < str.length() && Character.isDigit(str.charAt(this.position))) {
                        this.position++;
                    }
                }
                String text = str.substring(numStart, this.position);
                Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
                // For example, "2.5e3" sets isFloating and returns 2500.0, while "42" goes to the
                // Long path.
                if (isFloating) {
                    return Double.valueOf(Double.parseDouble(text));
                }
                Long longValue = VpnUtils.parseLongOrNull(text);
                if (longValue != null) {
                    return longValue;
                }
                // Text that VpnUtils.parseLongOrNull turns down is retried as a double. If
                // Double.parseDouble also fails, it throws NumberFormatException.
                return Double.valueOf(Double.parseDouble(text));
            }
        }
    }

    /**
     * Number checks here are strict. A '-' must be followed by a digit, a leading '0' ends the
     * integer part, and both a fraction and an exponent need at least one digit.
     */
    public final Object parseValue() {
        skipWhitespace();
        int i = this.position;
        String str = this.json;
        if (i >= str.length()) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        char c = str.charAt(i);
        if (c == '{') {
            return parseObject();
        }
        if (c == '[') {
            // Re-checks and consumes the '[' already seen, keeping the cursor in step with
            // expectChar's rules.
            expectChar('[');
            skipWhitespace();
            ArrayList list = new ArrayList();
            if (this.position >= str.length() || str.charAt(this.position) != ']') {
                while (true) {
                    list.add(parseValue());
                    skipWhitespace();
                    int sepPos = this.position;
                    if (sepPos >= str.length()) {
                        throw new IllegalArgumentException("Unterminated JSON array");
                    }
                    char sep = str.charAt(sepPos);
                    if (sep != ',') {
                        if (sep != ']') {
                            throw new IllegalArgumentException("Expected ',' or ']' at index " + this.position);
                        }
                        this.position = sepPos + 1;
                        return list;
                    }
                    this.position = sepPos + 1;
                }
            } else {
                this.position++;
                return list;
            }
        } else if (c == '\"') {
            return parseString();
        } else {
            if (c == 't') {
                expectLiteral("true", Boolean.TRUE);
                return Boolean.TRUE;
            } else if (c == 'f') {
                expectLiteral("false", Boolean.FALSE);
                return Boolean.FALSE;
            } else if (c == 'n') {
                expectLiteral("null", null);
                return null;
            } else {
                if (c != '-' && ('0' > c || c >= ':')) {
                    throw new IllegalArgumentException("Unexpected character '" + str.charAt(this.position) + "' at index " + this.position);
                }
                int numStart = this.position;
                if (str.charAt(numStart) == '-') {
                    this.position++;
                }
                // Rejects a lone "-" and forms such as "-a" with "Invalid number".
                if (this.position >= str.length() || str.charAt(this.position) < '0' || str.charAt(this.position) >= ':') {
                    throw new IllegalArgumentException("Invalid number at index " + numStart);
                }
                // A leading '0' is consumed alone. For "01" this returns Long 0 with the cursor on
                // '1', which the enclosing separator check then rejects.
                if (str.charAt(this.position) != '0') {
                    while (this.position < str.length()) {
                        char digit = str.charAt(this.position);
                        if ('0' > digit || digit >= ':') {
                            break;
                        }
                        this.position++;
                    }
                } else {
                    this.position++;
                }
                boolean isFloating = false;
                if (this.position < str.length() && str.charAt(this.position) == '.') {
                    isFloating = true;
                    this.position++;
                    // "1." is rejected here because a fraction needs at least one digit.
                    if (this.position >= str.length() || str.charAt(this.position) < '0' || str.charAt(this.position) >= ':') {
                        throw new IllegalArgumentException("Invalid fractional number at index " + numStart);
                    }
                    while (this.position < str.length()) {
                        char digit = str.charAt(this.position);
                        if ('0' > digit || digit >= ':') {
                            break;
                        }
                        this.position++;
                    }
                }
                if (this.position < str.length() && (str.charAt(this.position) == 'e' || str.charAt(this.position) == 'E')) {
                    isFloating = true;
                    this.position++;
                    if (this.position < str.length() && (str.charAt(this.position) == '+' || str.charAt(this.position) == '-')) {
                        this.position++;
                    }
                    // "1e" and "1e+" are rejected, because the exponent needs a digit after the
                    // optional sign.
                    if (this.position >= str.length() || str.charAt(this.position) < '0' || str.charAt(this.position) >= ':') {
                        throw new IllegalArgumentException("Invalid exponent at index " + numStart);
                    }
                    while (this.position < str.length()) {
                        char digit = str.charAt(this.position);
                        if ('0' > digit || digit >= ':') {
                            break;
                        }
                        this.position++;
                    }
                }
                String text = str.substring(numStart, this.position);
                Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
                if (isFloating) {
                    Double parsed = null;
                    try {
                        // Double.parseDouble only runs on text toDoubleOrNull accepts. Rejected or
                        // unparsable text ends in "Invalid float".
                        if (StringsKt.toDoubleOrNull(text) != null) {
                            parsed = Double.parseDouble(text);
                        }
                    } catch (NumberFormatException ignored) {
                        // reported as an invalid float below
                    }
                    if (parsed != null) {
                        return parsed;
                    }
                    throw new IllegalArgumentException("Invalid float '" + text + "'");
                }
                // Values outside the long range give null and an error, not a Double. For example,
                // 9223372036854775808 fails with "Invalid integer".
                Long longValue = StringsKt.toLongOrNull(text);
                if (longValue != null) {
                    return longValue;
                }
                throw new IllegalArgumentException("Invalid integer '" + text + "'");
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
        // Never throws. It stops at the first other character or at the end, where position equals
        // the length.
        while (true) {
            int i = this.position;
            String str = this.json;
            if (i < str.length()) {
                char c = str.charAt(this.position);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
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

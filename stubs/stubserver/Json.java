// Stand-in for the verification server, which can't be had here: the small JSON writer and reader
// that VerificationServer uses for its answers and for the JSON request bodies it is sent.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Writes Map/List/String/Number/Boolean/null as JSON, and reads JSON back into the same types. */
final class Json {
    private final String mText;
    private int mPos;

    private Json(String pText) {
        mText = pText;
    }

    static String write(Object pValue) {
        StringBuilder sb = new StringBuilder();
        write(pValue, sb);
        return sb.toString();
    }

    private static void write(Object pValue, StringBuilder sb) {
        if (pValue instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) pValue).entrySet()) {
                sb.append(sep);
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (pValue instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) pValue).size(); i++) {
                if (i > 0) sb.append(',');
                write(((List<?>) pValue).get(i), sb);
            }
            sb.append(']');
        } else if (pValue instanceof String) {
            sb.append('"');
            for (char c : ((String) pValue).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            // A Double that is NaN or Infinity comes out as a bare word, which JSON does not
            // allow.
            sb.append(pValue); // Number, Boolean or null
        }
    }

    /** Throws IllegalArgumentException on text that is not JSON. */
    static Object parse(String pText) {
        Json json = new Json(pText);
        Object value = json.value();
        json.skipSpace();
        if (json.mPos != pText.length()) throw json.error();
        return value;
    }

    private Object value() {
        skipSpace();
        if (mPos >= mText.length()) throw error();
        char c = mText.charAt(mPos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            mPos++;
            if (!consume('}')) {
                do {
                    skipSpace();
                    if (mPos >= mText.length() || mText.charAt(mPos) != '"') throw error();
                    String key = string();
                    if (!consume(':')) throw error();
                    map.put(key, value());
                } while (consume(','));
                if (!consume('}')) throw error();
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            mPos++;
            if (!consume(']')) {
                do {
                    list.add(value());
                } while (consume(','));
                if (!consume(']')) throw error();
            }
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[]{"true", "false", "null"}) {
            if (mText.startsWith(word, mPos)) {
                mPos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        // Every number becomes a Double, so integers above 2^53 lose precision. Double.valueOf
        // also accepts forms that JSON forbids, such as a leading + or leading zeros.
        int start = mPos;
        while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) mPos++;
        try {
            return Double.valueOf(mText.substring(start, mPos));
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        mPos++; // opening quote
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                // Raw control characters are kept as they are, though JSON requires them to be
                // escaped.
                sb.append(c);
            } else if (mPos < mText.length()) {
                char e = mText.charAt(mPos++);
                if (e == 'u' && mPos + 4 <= mText.length()) {
                    sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    mPos += 4;
                } else {
                    int i = "bfnrt".indexOf(e);
                    // Any other escaped character stands for itself. That is right for a quote, a
                    // backslash and /, but JSON rejects all other escapes.
                    sb.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : e);
                }
            }
        }
        throw error();
    }

    private boolean consume(char c) {
        skipSpace();
        if (mPos < mText.length() && mText.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) mPos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Not JSON at " + mPos);
    }
}

/*
 * Turns a json-simple object into indented text. format starts a recursive append at indent level
 * zero. Maps and lists open a line per member, with nested values indented two more spaces, and
 * everything else is written by JSONValue. For {"a":[1]} the result is "{", then "  \"a\": [",
 * then "    1", then "  ]", then "}".
 */
package com.ai.bayes.parser;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Writes a JSON object indented, one member or element a line.
 */
public class JsonFormatter {

    private static final String INDENT = "  ";

    public static String format(JSONObject object) {
        StringBuilder sb = new StringBuilder();
        append(sb, object, "");
        return sb.toString();
    }

    /**
     * indent is the indentation of the line holding the opening bracket. Members go one INDENT
     * deeper, and the closing bracket returns to indent.
     */
    private static void append(StringBuilder sb, Object value, String indent) {
        if (value instanceof Map) {
            Map map = (Map) value;
            // Empty maps and lists print as {} or [] on one line instead of an empty bracket pair
            // over two lines.
            if (map.isEmpty()) {
                sb.append("{}");
                return;
            }
            sb.append("{\n");
            for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys are converted with String.valueOf and escaped. Members appear in the map's
                // iteration order, which for a hash map is not the insertion order.
                sb.append(indent).append(INDENT).append('"').append(JSONValue.escape(String.valueOf(entry.getKey()))).append("\": ");
                append(sb, entry.getValue(), indent + INDENT);
                // Every member but the last gets a trailing comma. The hasNext check is made after
                // the recursive call has consumed the current member.
                sb.append(it.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append('}');
        } else if (value instanceof List) {
            List list = (List) value;
            if (list.isEmpty()) {
                sb.append("[]");
                return;
            }
            sb.append("[\n");
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                sb.append(indent).append(INDENT);
                append(sb, it.next(), indent + INDENT);
                sb.append(it.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append(']');
        } else {
            // Strings, numbers, booleans and null are written as JSON literals, with strings
            // quoted and escaped.
            sb.append(JSONValue.toJSONString(value));
        }
    }
}

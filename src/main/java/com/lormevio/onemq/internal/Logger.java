package com.lormevio.onemq.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prints each entry as a single line of quoted key/value pairs to standard output, and can be
 * switched off at runtime.
 */
class Logger {

    private List<String> defaultFields;
    private boolean enabled;

    public Logger(String... defaultFields) {
        // Default fields come before the per-call fields in every line.
        this.defaultFields = Arrays.asList(defaultFields);
        this.enabled = true;
    }

    /*
     * this logger can be turned off at runtime
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String... fields) {
        if (!this.enabled) {
            return;
        }

        ArrayList<String> allFields = new ArrayList<>();
        allFields.addAll(this.defaultFields);
        allFields.addAll(Arrays.asList(fields));

        String output = formatFields(allFields);
        // Output is empty only when there are no default fields and no call fields.
        if (!output.isEmpty()) {
            // output formatted key, value pairs
            System.out.println(output);
        }
    }

    // create a {k : v, ...} string from fields
    // if there is an odd number of fields, "unknown" is inserted as the key of the last field
    static String formatFields(List<String> fields) {
        int len = fields.size();
        ArrayList<String> tmp = new ArrayList<>(fields);
        if (len == 0) {
            return "";
        }
        if (len % 2 != 0) {
            // Example: ["a","b","c"] becomes {"a" : "b", "unknown" : "c"}, so a lone trailing
            // field is still printed as a value.
            tmp.add(len - 1, "unknown");
        }
        final StringBuilder s = new StringBuilder();
        s.append("{");

        for (int i = 0; i < tmp.size(); i += 2) {
            if (i != 0) {
                s.append(", ");
            }
            final String key = quote(tmp.get(i));
            final String value = quote(tmp.get(i + 1));
            s.append(key).append(" : ").append(value);
        }
        s.append("}");
        return s.toString();
    }

    // add quotes
    static String quote(final String s) {
        return "\"" + s + "\"";
    }
}

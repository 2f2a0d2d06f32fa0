/*
 * A single text-joining helper.
 */
package com.calvodor.sdkbase.util;

public class Tools {

    /** The items' texts with the separator between them. */
    public static String join(Object[] items, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            // Tests the text built so far, so leading empty texts get no separator: {"", "a"} with
            // "," gives "a".
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }
}

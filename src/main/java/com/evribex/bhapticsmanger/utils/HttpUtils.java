/*
 * Builds a form-style query string from a map of strings.
 */
package com.evribex.bhapticsmanger.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    /**
     * "k=v&k=v", each key and value URL-encoded in UTF-8.
     */
    public static String urlEncodeUTF8(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        // Pairs follow the map's iteration order, so a HashMap gives no fixed order; {a: "x y"}
        // gives "a=x+y".
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(urlEncodeUTF8(entry.getKey())).append('=').append(urlEncodeUTF8(entry.getValue()));
        }
        return builder.toString();
    }

    private static String urlEncodeUTF8(String s) {
        try {
            // A null key or value is encoded as empty, so {a: null} gives "a=".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is only rewrapped
            // as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}

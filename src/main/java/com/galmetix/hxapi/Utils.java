/*
 * Static helpers for request parameters: they fill null map values with empty strings, URL-encode
 * a map or a list of separator-joined strings into a query string, measure parameter size in
 * bytes, look for a non-empty mbook query parameter, and classify HTTP status codes.
 * paramsNullToEmpty and the map encoder write empty strings back into the caller's map. An
 * unsupported encoding gives an empty string instead of an exception.
 */
package com.galmetix.hxapi;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressWarnings("all")
final class Utils {

    /**
     * Replaces null values with empty strings in place and skips entries with null keys. A null or
     * empty map returns at once, and the map must allow Entry.setValue.
     */
    public static void paramsNullToEmpty(Map<String, String> params) {
        if (params == null || params.size() == 0) {
            return;
        }

        Map.Entry<String, String> entry;
        for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator
                .hasNext(); ) {
            entry = iterator.next();
            if (entry != null && entry.getKey() != null
                    && entry.getValue() == null) {
                entry.setValue("");
            }
        }
    }

    /**
     * Joins key=value pairs with '&' and URL-encodes both sides with paramsEncoding. Entries with
     * a null key are skipped, and null values are written back into params as empty strings. For
     * example, {a=x y, b=null} with UTF-8 gives a=x+y&b=, in the order of the map's iterator.
     */
    public static String encodeParameters(Map<String, String> params,
                                          String paramsEncoding) {
        final StringBuilder encodedParams = new StringBuilder(128);
        // If paramsEncoding is unsupported, the exception is swallowed and res stays empty, so any
        // pairs already built are discarded.
        String res = "";
        try {
            Map.Entry<String, String> entry;
            for (final Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator
                    .hasNext(); ) {
                entry = iterator.next();
                if (entry != null && entry.getKey() != null) {
                    if (entry.getValue() == null) {
                        entry.setValue("");
                    }
                    encodedParams.append(URLEncoder.encode(entry.getKey(),
                            paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(),
                            paramsEncoding));
                    encodedParams.append('&');
                }
            }
            // Drops the trailing '&' left by the loop; an empty map gives an empty string.
            if (encodedParams.length() > 0) {
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            }
            res = encodedParams.toString();
        } catch (final UnsupportedEncodingException e) {
        }
        return res;
    }

    /**
     * Each item has the form key-.-.-value. One non-empty part gives key=, two non-empty parts
     * give key=value, and any other shape is dropped. For example, [a-.-.-1, b, c-.-.-d-.-.-e]
     * gives a=1&b=. Because split discards trailing empty strings, b-.-.- also gives b=.
     */
    public static String encodeParameters(List<String> params, String paramsEncoding) {
        if (params == null) {
            return "";
        }
        final StringBuilder encodedParams = new StringBuilder(128);
        String res = "";
        try {
            for (int i = 0; i < params.size(); i++) {
                String[] data = params.get(i).split("-\\.-\\.-");
                if (data.length == 1 && !TextUtils.isEmpty(data[0])) {
                    encodedParams.append(URLEncoder.encode(data[0], paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append('&');
                } else if (data.length == 2 && !TextUtils.isEmpty(data[0]) && !TextUtils.isEmpty(data[1])) {
                    encodedParams.append(URLEncoder.encode(data[0], paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(data[1], paramsEncoding));
                    encodedParams.append('&');
                }
            }
            if (encodedParams.length() > 0) {
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            }
            res = encodedParams.toString();
        } catch (final UnsupportedEncodingException e) {
        }
        return res;
    }

    /**
     * Adds up the byte lengths of keys and values in the platform default charset and counts null
     * as zero; {ab=cde} counts 5. Nothing is URL-encoded, so this is raw size, not encoded length.
     */
    public static long calculateMapSize(Map<String, String> params) {
        if (params == null) {
            return 0;
        }

        Map.Entry<String, String> entry;
        long size = 0;
        for (final Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator
                .hasNext(); ) {
            entry = iterator.next();
            if (entry != null) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                size += key == null ? 0 : key.getBytes().length;
                size += value == null ? 0 : value.getBytes().length;
            }
        }

        return size;
    }

    /**
     * Counts only entries that split on "-.-.-" into exactly two non-empty parts. For example,
     * "ab-.-.-cde" counts 5 and "ab" counts 0.
     */
    public static long calculateMapSize(List<String> params) {
        if (params == null) {
            return 0;
        }

        long size = 0;
        for (int i = 0; i < params.size(); i++) {
            String[] data = params.get(i).split("-\\.-\\.-");
            if (data.length == 2 && !TextUtils.isEmpty(data[0]) && !TextUtils.isEmpty(data[1])) {
                final String key = data[0];
                final String value = data[1];
                size += key == null ? 0 : key.getBytes().length;
                size += value == null ? 0 : value.getBytes().length;
            }
        }

        return size;
    }

    /**
     * to determine if an url contains a mbook query string
     *
     * @param url
     * @return true if an url contains a mbook query string, otherwise, return false
     */
    public static boolean hasMbook(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                // Parses the query of url as UTF-8 name/value pairs. Any failure, such as a
                // malformed URL or URI, is caught and the method returns false.
                final List<NameValuePair> values = URLEncodedUtils.parse(new URL(url).toURI(), "UTF-8");

                for (final NameValuePair pair : values) {
                    final String key = pair.getName();
                    final String value = pair.getValue();
                    // Returns true at the first mbook with a non-empty value, so ?mbook=&mbook=7
                    // is true while ?mbook= alone is false.
                    if ("mbook".equals(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            return true;
                        }
                    }
                }
            } catch (final Exception ex) {
            }
        }
        return false;
    }

    public static boolean isServerFailure(int statusCode) {
        // Covers both 4xx and 5xx: 404 and 503 give true, 304 and 600 give false.
        if (statusCode >= 400 && statusCode < 600) {
            return true;
        }
        return false;

    }
}

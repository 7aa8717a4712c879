package com.mivitra.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a URL-encoded "key=value&key2=value2" string, such as a teacher's batch access.
 */
public class MapUtil {

    // Keeps the string's order; "" gives an empty map
    public static Map<String, String> stringToMap(String input) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : input.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] keyValue = pair.split("=", 2);
            try {
                map.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }
}

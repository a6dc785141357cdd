package com.soltefen.mobile.util;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlParams {

    public static final String PAIR_SEPARATOR = "&";
    public static final String KEY_VALUE_SEPARATOR = "=";
    public static final String EMPTY = "";
    public static final Logger logger = LogFactory.getLogger(UrlParams.class);
    public static final byte[] AMPERSAND_BYTES = {38};
    public static final String charsetName = Charset.forName("UTF-8").displayName();

    public static String joinPath(String baseUrl, String path) {

        if ((baseUrl != null) && (path != null)) {
            return baseUrl + "/" + path;
        } else if (baseUrl != null) {
            return baseUrl;
        }

        return null;
    }

    public static boolean isUrl(String txt) {
        return URLUtil.isValidUrl(txt);
    }

    public static byte[] extractValue(byte[] content, int startOfPrefix) {
        if ((content == null) || (content.length <= startOfPrefix + 2)) {
            return new byte[0];
        }

        int index = ByteArrays.indexOfFrom(content, AMPERSAND_BYTES, startOfPrefix);

        if (index == -1) {
            index = content.length;
        }

        if (index > startOfPrefix) {
            // skip Key=Value separator
            return Arrays.copyOfRange(content, startOfPrefix + 1, index);
        } else {
            return new byte[0];
        }
    }

    public static byte[] extractAfter(byte[] content, byte[] prefix, int maxTokenLength) {
        int prefixIndex = ByteArrays.indexOf(content, prefix);

        int startOfPrefix = prefixIndex + prefix.length;

        if (prefixIndex < 0 || startOfPrefix >= content.length) {
            return new byte[0];
        }

        byte[] rawToken = extractValue(content, startOfPrefix);

        if (rawToken.length > 0) {
            if (rawToken.length > maxTokenLength) {
                return Arrays.copyOfRange(rawToken, 0, maxTokenLength);
            } else {
                return rawToken;
            }
        } else {
            return rawToken;
        }
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> urlParams = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(query)) {

            int indexOfQueryStart = query.indexOf('?');
            if (indexOfQueryStart > 0) {
                query = query.substring(indexOfQueryStart + 1);
            }

            if (query.contains(KEY_VALUE_SEPARATOR)) {
                String[] pairs = query.split(PAIR_SEPARATOR);
                for (String pair : pairs) {
                    String[] split = pair.split(KEY_VALUE_SEPARATOR, 2);
                    try {
                        if (split.length == 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                            split[0] = split[0].replace(PAIR_SEPARATOR, EMPTY);
                            split[1] = split[1].replace(PAIR_SEPARATOR, EMPTY);
                            if (!TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                                urlParams.put(URLDecoder.decode(split[0], charsetName), URLDecoder.decode(split[1], charsetName));
                            }
                        }
                    } catch (Exception e) {
                        logger.log('e', "failed to parse pair=%s", e, pair);
                    }
                }
            }
        }
        return urlParams;
    }
}

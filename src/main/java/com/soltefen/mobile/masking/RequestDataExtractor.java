package com.soltefen.mobile.masking;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.util.ByteArrays;
import com.soltefen.mobile.util.UrlParams;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.network.HttpPayload;
import com.soltefen.mobile.network.HttpTransaction;
import com.soltefen.mobile.json.ITokenParser;
import com.soltefen.mobile.json.ITokenParser.ParserContext;
import com.soltefen.mobile.json.JsonScanner;
import com.soltefen.mobile.json.TokenParser;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestDataExtractor {

    public static final Logger LOG = LogFactory.getLogger(RequestDataExtractor.class);

    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String JSON_CONTENT_TYPE = "json";
    public static final String FORM_CONTENT_TYPE = "x-www-form-urlencoded";

    public static final String RULE_ID_KEY = "rule_id";

    public static final String GET_METHOD = "GET";
    public static final String POST_METHOD = "POST";

    public static final String MAX_VALUE_SIZE_KEY = "maxValueSize";
    public static final String MAX_JSON_PATH_LENGTH_KEY = "maxJsonPathLength";

    public static final int DEFAULT_MAX_VALUE_SIZE = 256;
    public static final int DEFAULT_MAX_JSON_PATH_LENGTH = 20;

    public static byte[] EQUALS_SEPARATOR = new byte[]{'='};

    public int maxValueSize = DEFAULT_MAX_VALUE_SIZE;
    public int maxJsonPathLength = DEFAULT_MAX_JSON_PATH_LENGTH;

    public final Map<String, Extractor> extractors;

    public RequestDataExtractor() {
        extractors = new HashMap<>();
        extractors.put(GET_METHOD, new QueryExtractor());
        extractors.put(POST_METHOD, new BodyExtractor());
    }

    public Extractor getExtractor(String method) {
        return extractors.get(method.toUpperCase());
    }

    public final Collection<Map<String, Object>> extractQueryParams(String url, Collection<UrlRule.RuleEntry> requests) {
        Collection<Map<String, Object>> list = new ArrayList<>();
        if (null == requests || requests.isEmpty()) {
            return list;
        }
        try {
            final Map<String, String> paramsAsMap = UrlParams.parseQuery(url);
            if (!paramsAsMap.isEmpty()) {
                for (UrlRule.RuleEntry request : requests) {
                    Map<String, Object> ruleData = new HashMap<>();
                    for (String attr : request.getAttributes()) {
                        if (paramsAsMap.containsKey(attr)) {
                            String value = paramsAsMap.get(attr);
                            if (!TextUtils.isEmpty(value)) {
                                if (value.length() > maxValueSize) {
                                    value = value.substring(0, maxValueSize - 1);
                                }
                                ruleData.put(attr, value);
                            }
                        }
                    }
                    if (!ruleData.isEmpty()) {
                        ruleData.put(RULE_ID_KEY, request.getId());
                        list.add(ruleData);
                    }
                }
            }
        } catch (Exception e) {
            LOG.log('e', "Unexpected error when parse queryString", e);
        }
        return list;
    }

    public final Collection<Map<String, Object>> extractPayloadParams(byte[] body, Collection<UrlRule.RuleEntry> requests) {
        Collection<Map<String, Object>> list = new ArrayList<>();
        if (null == requests || requests.isEmpty() || null == body || body.length == 0) {
            return list;
        }
        try {
            for (UrlRule.RuleEntry request : requests) {
                Map<String, Object> ruleData = new HashMap<>();
                for (byte[] attribute : request.getAttributeBytes()) {
                    byte[] value = UrlParams.extractAfter(body, attribute, maxValueSize);
                    if (value.length > 0) {
                        String valueAsString = new String(value);
                        if (valueAsString.length() > maxValueSize) {
                            valueAsString = valueAsString.substring(0, maxValueSize);
                        }
                        ruleData.put(new String(attribute), valueAsString);
                    }
                }
                if (!ruleData.isEmpty()) {
                    ruleData.put(RULE_ID_KEY, request.getId());
                    list.add(ruleData);
                }
            }
        } catch (Exception e) {
            LOG.log('e', "Unexpected error when parse queryString", e);
        }
        return list;
    }

    public void configure(ConfigNode c) {
        maxValueSize = c.getOrDefault(MAX_VALUE_SIZE_KEY, DEFAULT_MAX_VALUE_SIZE);
        maxJsonPathLength = c.getOrDefault(MAX_JSON_PATH_LENGTH_KEY, DEFAULT_MAX_JSON_PATH_LENGTH);
    }

    public static boolean anyElementContains(List<String> list, String value) {
        if (null != list && !list.isEmpty()) {
            for (String s : list) {
                if (null != s && s.contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface Extractor {
        Collection<Map<String, Object>> extract(HttpTransaction httpTransaction, UrlRule urlRule);
    }

    public class BodyExtractor implements Extractor {

        public final ITokenParser parser = new TokenParser();
        public final PayloadScanner scanner = new PayloadScanner();

        @Override
        public Collection<Map<String, Object>> extract(HttpTransaction httpTransaction, UrlRule urlRule) {
            Collection<Map<String, Object>> dataList = new ArrayList<>();
            Collection<UrlRule.RuleEntry> requestAttributes = urlRule.getRequests();
            HttpPayload request = httpTransaction.getRequest();
            if (null != requestAttributes && !requestAttributes.isEmpty() && null != request && null != request.getBody()) {
                List<String> contentType = request.getHeaders().get(CONTENT_TYPE_HEADER);
                Collection<Map<String, Object>> requestData = null;
                if (anyElementContains(contentType, JSON_CONTENT_TYPE)) {
                    requestData = parseJsonPayload(requestAttributes, request.getBody());
                } else if (anyElementContains(contentType, FORM_CONTENT_TYPE)) {
                    requestData = extractPayloadParams(request.getBody(), requestAttributes);
                }
                if (null != requestData && !requestData.isEmpty()) {
                    dataList.addAll(requestData);
                }
            }
            Collection<UrlRule.RuleEntry> responseAttributes = urlRule.getResponses();
            HttpPayload response = httpTransaction.getResponse();
            if (null != responseAttributes && null != response && null != response.getBody()) {
                Collection<Map<String, Object>> responseData = null;
                List<String> contentType = response.getHeaders().get(CONTENT_TYPE_HEADER);
                if (anyElementContains(contentType, JSON_CONTENT_TYPE)) {
                    responseData = parseJsonPayload(responseAttributes, response.getBody());
                } else if (anyElementContains(contentType, FORM_CONTENT_TYPE)) {
                    responseData = extractPayloadParams(response.getBody(), responseAttributes);
                }
                if (null != responseData && !responseData.isEmpty()) {
                    dataList.addAll(responseData);
                }
            }
            return dataList;
        }

        public final Collection<Map<String, Object>> parseJsonPayload(Collection<UrlRule.RuleEntry> parameters, byte[] payload) {
            try {
                scanner.reset(parameters);
                parser.parse(payload, 0, scanner);
                return scanner.getResults();
            } catch (Exception e) {
                LOG.log('e', "Unexpected error when parse payload", e);
            }
            return null;
        }
    }

    public class QueryExtractor implements Extractor {
        @Override
        public Collection<Map<String, Object>> extract(HttpTransaction httpTransaction, UrlRule urlRule) {
            return extractQueryParams(httpTransaction.getUrl(), urlRule.getRequests());
        }
    }

    public class PayloadScanner implements JsonScanner {
        public Collection<UrlRule.RuleEntry> rules;

        public final int[] pathStarts = new int[maxJsonPathLength];

        public final int[] pathLengths = new int[maxJsonPathLength];

        public int depth = 0;

        public final Map<Integer, Map<String, Object>> results = new HashMap<>();

        public final Set<Integer> matchedRules = new HashSet<>();

        @Override
        public void onPathSegment(byte[] payload, int pathStart, int pathLen) {
            pathStarts[depth] = pathStart;
            pathLengths[depth] = pathLen;
            depth += 1;
        }

        @Override
        public void onContainerStart(ParserContext tokenParser, byte[] payload, int valueType, int valueStart, int valueEnd) {
            if (!tokenParser.isMatched()) {
                matchedRules.clear();
            }
        }

        @Override
        public void onValueEnd(ParserContext tokenParser, byte[] payload, int keyStart, int keyLength, int valueStart, int valueLength) {
            --depth;
            if (tokenParser.isMatched()) {
                for (final UrlRule.RuleEntry r : rules) {
                    if (r.getPathBytes().size() != depth) {
                        continue;
                    }
                    final boolean wasMatchingRule = matchedRules.contains(r.hashCode());
                    if (wasMatchingRule || ByteArrays.matchesSequence(r.getPathBytes(), payload, pathStarts, pathLengths, depth)) {
                        matchedRules.add(r.hashCode());
                        final Pair<String, String> pair = findMatchingPair(r.getAttributeBytes(), payload, keyStart, keyLength, valueStart, valueLength);
                        if (pair != null) {
                            Map<String, Object> valueMap = results.get(r.hashCode());
                            if (valueMap == null) {
                                valueMap = new HashMap<>();
                                valueMap.put(RULE_ID_KEY, r.getId());
                                results.put(r.hashCode(), valueMap);
                            } else if (!wasMatchingRule) {
                                results.put(r.hashCode() + keyStart, valueMap);
                                valueMap = new HashMap<>();
                                valueMap.put(RULE_ID_KEY, r.getId());
                                results.put(r.hashCode(), valueMap);
                            }
                            valueMap.put(pair.first, tokenParser.decode(pair.second));
                        }
                    }
                }
            } else {
                matchedRules.clear();
            }
        }

        public final Pair<String, String> findMatchingPair(Set<byte[]> requiredSet, byte[] payload, int keyStart, int keyLength, int valueStart, int valueLength) {
            for (final byte[] attr : requiredSet) {
                // the first attribute found at the key position gives the pair
                if (ByteArrays.contains(payload, attr, keyStart, keyLength)) {
                    String value = new String(payload, valueStart, valueLength);
                    if (value.length() > maxValueSize) {
                        value = value.substring(0, maxValueSize);
                    }
                    String key = new String(payload, keyStart, keyLength);
                    return new Pair<>(key, value);
                }
            }
            return null;
        }

        public final Collection<Map<String, Object>> getResults() {
            return results.values();
        }

        public void reset(Collection<UrlRule.RuleEntry> requestAttributes) {
            rules = requestAttributes;
            results.clear();
            matchedRules.clear();
            depth = 0;
        }
    }
}

/*
 * Builds capture rules and masking filters from the "rawCapture" node of a configuration and
 * decides whether a given HTTP exchange should be captured. load runs loadMaskingFilters before
 * loadFilteringRules. parseRules sets the static caseSensitive flag, and later regex compilation
 * reads it, so masking patterns compiled during load use the value left by the previous load (true
 * before the first one). findRuleForEvent returns the first rule in captureFilters whose sample,
 * status, host, URL-regex and content-type checks all pass. findMaskingFilter returns the first
 * masking filter whose pattern occurs anywhere in the URL.
 */
package com.soltefen.mobile.network;

import android.text.TextUtils;

import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.config.MapConfig;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.MaskAction;
import com.soltefen.mobile.payload.MaskingFilter;
import com.soltefen.mobile.util.CollectionUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpFilterConfig implements FeatureSource {

    /**
     * Percent threshold compared inclusively in isBelowSampleRate; parseSampleRate also falls back
     * to it for out-of-range values.
     */
    public static final int DEFAULT_SAMPLE_RATE = 100;
    public static final String THICK_CLIENT_NAME = "thickclient";
    /**
     * Used by matchesUrl with find(), so any URL containing "thickclient" anywhere, matched
     * case-sensitively, is never captured.
     */
    public static final Pattern THICK_CLIENT_PATTERN = Pattern.compile(THICK_CLIENT_NAME);
    public static final Logger logger = LogFactory.getLogger(HttpFilterConfig.class);
    /**
     * Applied when a rule has no statusCodes key, so such a rule matches only these 4xx and 5xx
     * codes and rejects, for example, a 200.
     */
    public static final Collection<Integer> DEFAULT_STATUS_CODES = Arrays.asList(400, 401, 402, 403, 404,
            405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 500, 501, 502, 503, 504, 505);
    public static final String MASKING_KEY="masking";
    public static final String REQUEST_KEY="request";
    public static final String RESPONSE_KEY="response";
    public static final String ACTIONS_KEY="actions";
    public static final String ACTION_TYPE_KEY="actionType";
    public static final String PATTERN_KEY="pattern";
    public static final String CASE_SENSITIVE_KEY="caseSensitiveRegex";
    // default is true
    public static boolean caseSensitive = true;
    public static final String STATUS_CODES_KEY = "statusCodes";
    public static final String HOSTS_KEY = "hosts";
    public static final String CONTENT_TYPE_KEY = "contentType";
    public static final String SAMPLE_RATE_KEY = "sampleRate";
    public static final String URL_REGEX_KEY = "urlRegex";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String FILTERING_RULES_KEY = "filteringRules";
    public static final String URL_REGEX_TO_INCLUDE_KEY = "urlRegexToInclude";
    public static final String URL_REGEX_TO_EXCLUDE_KEY = "urlRegexToExclude";


    /**
     * Maps the actionType strings of masking actions to the codes stored in MaskAction;
     * getActionTypeCode returns 0 for any other string, including the empty default.
     */
    public static final Map<String, Integer> ACTION_TYPE_CODES = new HashMap<>();
    static {
        ACTION_TYPE_CODES.put("dropPayload", 1);
        ACTION_TYPE_CODES.put("maskField", 2);
    }

    public Collection<MaskingFilter> maskingFilters = new ArrayList<>();
    public final List<Pattern> thickClientPatterns = new ArrayList<>();
    /**
     * Order matters: findRuleForEvent and findRuleForUrl return the first rule that matches.
     * loadFilteringRules replaces the whole list.
     */
    public List<CapturePolicy> captureFilters = new ArrayList<>();

    public HttpFilterConfig(){
        thickClientPatterns.add(0 , Pattern.compile(THICK_CLIENT_NAME));
    }

    /**
     * Calls matchesEvent once per rule, and each of those calls asks
     * ConfigManager.rollSessionPercent for a sample value. Returns null when no rule accepts the
     * event.
     */
    public CapturePolicy findRuleForEvent(HttpExchangeSource httpEvent) throws IOException {
        for (CapturePolicy rule : captureFilters) {
            if (matchesEvent(rule, httpEvent)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Used by parseRules when there are no filteringRules children. The sample rate is always 100
     * and there are no include patterns; the top-level urlRegex list is compiled as exclude
     * patterns. For example, urlRegex ["login"] drops every URL containing "login",
     * case-insensitively by default.
     */
    public final CapturePolicy createDefaultRule(ConfigNode rule, int maxPayLoadSize) {
        Collection statusCodes = rule.getCollectionOrDefault(STATUS_CODES_KEY, DEFAULT_STATUS_CODES);
        Collection hosts = rule.getCollectionOrDefault(HOSTS_KEY, Collections.EMPTY_SET);
        Collection contentTypes = rule.getCollectionOrDefault(CONTENT_TYPE_KEY, Collections.EMPTY_SET);
        List<Pattern> urlRegexToExclude = compilePatterns(URL_REGEX_KEY, rule);
        return new CapturePolicy(maxPayLoadSize, DEFAULT_SAMPLE_RATE, statusCodes, hosts, contentTypes, Collections.EMPTY_LIST, urlRegexToExclude);
    }

    /**
     * Runs only the URL checks from matchesUrl (thick-client name, host entries, regex filters),
     * with no sampling, status-code or content-type checks.
     */
    public CapturePolicy findRuleForUrl(URL url){
        for (CapturePolicy rule : captureFilters) {
            if (matchesUrl(rule, url)){
                return rule;
            }
        }
        return null;
    }

    /**
     * Uses find(), so a pattern may match any part of the URL. A pattern that throws is logged and
     * the next filter is tried. A null or empty URL returns null before any filter is checked.
     */
    public MaskingFilter findMaskingFilter(String  url) {
        if (TextUtils.isEmpty(url)) {
            logger.log('w',"filter out empty url =%s",url);
            return null;
        }
        for (MaskingFilter rule : maskingFilters) {
            try {
                Matcher matcher = rule.getPattern().matcher(url);
                if (matcher != null && matcher.find()) {
                    logger.log('d', "filter Payload event for matcher=%s", matcher);
                    return rule;
                }
            } catch (Exception e) {
                logger.log('e',"failed to matches for url=%s",url);
            }
        }
        return null;
    }

    /**
     * Compiles each string under the key separately, so an invalid regex is logged and dropped
     * while the others are kept. A missing key gives an empty list, which isFilteredUrl treats as
     * no filter. Flags come from the static caseSensitive as it stands at call time.
     */
    public final List<Pattern> compilePatterns(String key, ConfigNode rule) {
        Collection<String> regexRules = rule.getCollectionOrDefault(key, Collections.EMPTY_SET);
        List<Pattern> thicklientPatterns = new ArrayList<>();
        for (String regexRule: regexRules) {
            try {
                thicklientPatterns.add(Pattern.compile(regexRule, caseSensitive ? Pattern.CASE_INSENSITIVE : 0));
            } catch (Exception e) {
                logger.log('e',"failed to compile regular expression=%s",regexRule);
            }
        }
        if (thicklientPatterns.isEmpty()) {
            logger.log('d',"no urls in key: %s, regular expression filter received",key);
        } else {
            logger.log('d', "received new url in key: %s filters =%s",key, thickClientPatterns);
        }
        return  thicklientPatterns;
    }

    /**
     * Only logs a warning; isFilteredUrl decides which list actually applies.
     */
    public final void warnConflictingRules(CapturePolicy rule) {
        if (hasBothUrlRegex(rule)) {
            logger.log('s',"error rawConfig contains both "+
                    URL_REGEX_TO_INCLUDE_KEY + " and " + URL_REGEX_TO_EXCLUDE_KEY + " applying " + URL_REGEX_TO_EXCLUDE_KEY + " logic ONLY");
        }
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    /**
     * Masking filters load first, so their patterns are compiled before parseRules updates
     * caseSensitive for this configuration.
     */
    @Override
    public void load(ConfigNode config) {
        loadMaskingFilters(config);
        loadFilteringRules(config);
    }

    /**
     * An empty statusCodes collection accepts every code. A rule without the key gets
     * DEFAULT_STATUS_CODES instead and is not empty.
     */
    public final boolean matchesStatusCode(CapturePolicy filterRule, int statusCode) {
        return filterRule.getStatusCodes().isEmpty() || filterRule.getStatusCodes().contains(statusCode);
    }

    /**
     * Evaluates all five checks before combining them, so every failing reason is logged, not just
     * the first. A Content-Type list is read only for a side whose content length is positive.
     * When the length is -1 (unknown) or 0, the list stays null, and matchesContentTypeList
     * accepts null.
     */
    public final boolean matchesEvent(CapturePolicy filterRule, HttpExchangeSource httpEvent) throws IOException {
        final int sampleRatio = ConfigManager.rollSessionPercent();
        int statusCode = httpEvent.getResponseCode();
        URL url = httpEvent.getUrl();
        List<String> requestContentType = null;
        List<String> responseContentType = null;

        if(httpEvent.getRequestContentLength()>0) {
            // Exact-case lookup in the map built by toHeaderMap, so only a header stored as
            // "Content-Type" is found; otherwise the value stays null and the type check passes.
            requestContentType = httpEvent.getRequestHeaders().get(CONTENT_TYPE_HEADER);
        }

        if(httpEvent.getResponseContentLength()>0) {
            responseContentType = httpEvent.getResponseHeaders().get(CONTENT_TYPE_HEADER);
        }

        boolean belowSampleRate = isBelowSampleRate(filterRule, sampleRatio);
        boolean codeMatches = matchesStatusCode(filterRule, statusCode);
        boolean urlMatches = matchesUrl(filterRule, url);
        boolean requestContentTypeMatches = matchesContentTypeList(filterRule, requestContentType);
        boolean responseContentTypeMatches = matchesContentTypeList(filterRule, responseContentType);
        if (!belowSampleRate) {
            logger.log('d', "Event is filtered out due to sampleRatio:%d >= filterModelSampleRatio: %d",sampleRatio, filterRule.getSampleRate());
        }
        if (!codeMatches) {
            logger.log('d', "Event is filtered out due to response code %d", statusCode);
        }
        if (!urlMatches) {
            logger.log('d', "Event is filtered out due to url %s", url.toString());
        }
        if (!requestContentTypeMatches) {
            logger.log('d', "Event is filtered out due to request content type %s", requestContentType);
        }
        if(!responseContentTypeMatches) {
            logger.log('d', "Event is filtered out due to response content type %s", responseContentType);
        }
        return belowSampleRate && codeMatches && urlMatches && requestContentTypeMatches && responseContentTypeMatches;
    }

    /**
     * Despite the method and parameter names, this checks the rule's hosts; matchesUrl passes
     * url.getHost(). A null or empty host list accepts everything. Otherwise the host must contain
     * some entry as a substring. For example, host "api.example.com" matches the entry
     * "example.com" and also the entry "api".
     */
    public final boolean matchesContentType(CapturePolicy filterRule, String contentType) {
        if (CollectionUtils.isNullOrEmpty(filterRule.getHosts())) {
            return true;
        }
        if (contentType != null) {
            for (String contentTypeEntry : filterRule.getHosts()) {
                if (contentType.contains(contentTypeEntry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks run in this order: a null URL is rejected; an empty URL or one containing the
     * thick-client name is rejected; the host must pass the host check; finally, isFilteredUrl
     * must not drop the URL.
     */
    public final boolean matchesUrl(CapturePolicy filterRule, URL url) {
        if (url == null) {
            return false;
        }
        String urlString = url.toString();
        if (TextUtils.isEmpty(urlString)||(THICK_CLIENT_PATTERN.matcher(urlString).find())) {
            // filter out empty url
            logger.log('w', " filter out empty OR thickClient url =%s", url);
            return false;
        }
        if (!matchesContentType(filterRule, url.getHost())) {
            return false;
        }
        return  !isFilteredUrl(url.toString(), filterRule);
    }

    /**
     * Matching is by substring in either list order. For example, the header "application/json;
     * charset=utf-8" matches the rule entry "json". A null or empty list from the event passes, so
     * exchanges without a body or without the header are never rejected by type.
     */
    public final boolean matchesContentTypeList(CapturePolicy filterRule, List<String> contentTypeList) {
        if (CollectionUtils.isNullOrEmpty(filterRule.getContentTypes())) {
            return true;
        }

        if(CollectionUtils.isNullOrEmpty(contentTypeList)) {
            return true;
        }

        for (String contentType : contentTypeList) {
            for (String contentTypeEntry : filterRule.getContentTypes()) {
                if (contentType.contains(contentTypeEntry)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isFilteredUrl(String url, CapturePolicy filterRule) {
        if (hasNoFilters(filterRule)) {
            return false;
        }
         // process urlRegexToInclude only
        if(hasExcludeOnly(filterRule))  {
            return !matchesAnyPattern(url, filterRule.getUrlRegexToInclude());
        }
        // process urlRegexToExclude, also when both keys exist
        if(hasIncludeRegex(filterRule)) {
            warnConflictingRules(filterRule);
            return matchesAnyPattern(url, filterRule.getUrlRegexToExclude());
        }
        return false;
    }

    /**
     * Uses find(), so each regex may match anywhere in the URL. A pattern that throws is logged
     * and the loop moves on to the next one.
     */
    public final boolean matchesAnyPattern(String url, Collection<Pattern> regexPatterns) {
        for (Pattern pattern: regexPatterns) {
            try {
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    logger.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (Exception e) {
                logger.log('e',"failed to matches for url=%s",url);
            }
        }
        return false;
    }

    public final int getActionTypeCode(String actionTypeKey) {
        if (ACTION_TYPE_CODES.containsKey(actionTypeKey)){
            return ACTION_TYPE_CODES.get(actionTypeKey);
        }
        return 0;
    }

    /**
     * Unlike createDefaultRule, this reads urlRegexToInclude and urlRegexToExclude and ignores
     * urlRegex. It also takes maxPayLoadSize and sampleRate from the rule itself, falling back to
     * the top-level default size and to 100 respectively.
     */
    public final CapturePolicy createFilteringRule(ConfigNode rule, int defaultMaxPayloadSize) {
        int maxPayloadSize = rule.getOrDefault("maxPayLoadSize", defaultMaxPayloadSize);
        int sampleRate = parseSampleRate(rule);
        Collection statusCodes = rule.getCollectionOrDefault(STATUS_CODES_KEY, DEFAULT_STATUS_CODES);
        Collection hosts = rule.getCollectionOrDefault(HOSTS_KEY, Collections.EMPTY_SET);
        Collection contentTypes = rule.getCollectionOrDefault(CONTENT_TYPE_KEY, Collections.EMPTY_SET);
        List<Pattern> urlRegexToInclude = compilePatterns(URL_REGEX_TO_INCLUDE_KEY, rule);
        List<Pattern> urlRegexToExclude = compilePatterns(URL_REGEX_TO_EXCLUDE_KEY, rule);

        return  new CapturePolicy(maxPayloadSize, sampleRate, statusCodes,
                                    hosts, contentTypes, urlRegexToInclude, urlRegexToExclude);
    }

    /**
     * An empty request or response subnode gives an empty set. A missing actionType maps to code 0
     * and a missing pattern to zero bytes. Because the result is a TreeSet, ordering and duplicate
     * removal follow MaskAction's natural ordering. The pattern string is encoded with the
     * platform default charset.
     */
    public final Collection<MaskAction> buildActions(String requestOrResponseKey, ConfigNode maskFilterChildren)  {
        ConfigNode actionDetails = maskFilterChildren.subConfig(requestOrResponseKey);
        Collection<ConfigNode> actionChildren = null;
        Collection<MaskAction> maskActions = new TreeSet<>();
        if (!actionDetails.isEmpty()) {
            actionChildren = actionDetails.getChildren(ACTIONS_KEY);
            for(ConfigNode action: actionChildren){
                String actionTypeKey = action.getOrDefault(ACTION_TYPE_KEY, "");
                String maskingPattern = action.getOrDefault(PATTERN_KEY, "");
                int actionCode = getActionTypeCode(actionTypeKey);
                byte[] patternBytes = maskingPattern.getBytes();
                maskActions.add( new MaskAction(actionCode, patternBytes));
            }
        }
        return maskActions;
    }

    /**
     * Rebuilds only the masking filters; captureFilters stays as it is.
     */
    public void reload(ConfigNode config) {
        loadMaskingFilters(config);
    }

    public final boolean hasBothUrlRegex(CapturePolicy rule) {
        return !CollectionUtils.isNullOrEmpty(rule.getUrlRegexToInclude()) && !CollectionUtils.isNullOrEmpty(rule.getUrlRegexToExclude());
    }

    /**
     * The comparison is inclusive: with a rate of 30, a roll of 30 passes and a roll of 31 does
     * not.
     */
    public final boolean isBelowSampleRate(CapturePolicy filterRule, int sampleRatio) {
        return sampleRatio <= filterRule.getSampleRate();
    }

    /**
     * After this method returns, captureFilters always holds at least one rule. Even when
     * rawCapture is absent, parseRules falls back to a default rule built from an empty node,
     * which uses the default status codes and has no host, type or regex limits.
     */
    public final void loadFilteringRules(ConfigNode config) {
        captureFilters = new ArrayList<>();

        ConfigNode rawCaptureNode = config.subConfig("rawCapture");

        if(!rawCaptureNode.isEmpty()) {
            // Called only when rawCapture is present, because normalizeRawCapture reads its map
            // form.
            rawCaptureNode = normalizeRawCapture(rawCaptureNode);
        }
        captureFilters = parseRules(rawCaptureNode);
    }

    public final boolean hasNoFilters(CapturePolicy rule) {
        return CollectionUtils.isNullOrEmpty(rule.getUrlRegexToInclude()) && CollectionUtils.isNullOrEmpty(rule.getUrlRegexToExclude());
    }

    /**
     * Checks the exclude list: true whenever exclude patterns exist, with or without include
     * patterns.
     */
    public final boolean hasIncludeRegex(CapturePolicy rule) {
        return !CollectionUtils.isNullOrEmpty(rule.getUrlRegexToExclude());
    }

    public final void loadMaskingFilters(ConfigNode config) {
        maskingFilters = parseMaskingRules(config);
    }

    /**
     * Checks the include list: true only when there are include patterns and no exclude patterns.
     */
    public final boolean hasExcludeOnly(CapturePolicy rule) {
        return !CollectionUtils.isNullOrEmpty(rule.getUrlRegexToInclude()) && CollectionUtils.isNullOrEmpty(rule.getUrlRegexToExclude());
    }

    /**
     * Sets caseSensitive before building any rule so that compilePatterns uses this
     * configuration's setting. The top-level maxPayLoadSize, 4096 when absent, serves as the
     * fallback size for each rule.
     */
    public final List<CapturePolicy> parseRules(ConfigNode config) {
        Collection<ConfigNode> rules;
        caseSensitive = !config.getOrDefault(CASE_SENSITIVE_KEY, false);
        List<CapturePolicy> filterRules = new ArrayList<>();
        int defaultMaxPayloadSize = config.getOrDefault("maxPayLoadSize", 4096);
        rules = config.getChildren(FILTERING_RULES_KEY);

        if (!CollectionUtils.isNullOrEmpty(rules)) {
            for (ConfigNode rule : rules) {
                CapturePolicy filterRule  = createFilteringRule(rule, defaultMaxPayloadSize);

                filterRules.add(filterRule);
            }
        } else  {
            CapturePolicy filterRule  = createDefaultRule(config, defaultMaxPayloadSize);

            filterRules.add(filterRule);
        }
        return filterRules;
    }

    /**
     * Each non-empty masking child needs a urlRegex string. If the key is missing, the value is
     * not a string, the regex is invalid or building its actions fails, the exception is logged
     * and only that filter is skipped. An absent rawCapture gives an empty list.
     */
    public final Collection<MaskingFilter> parseMaskingRules(ConfigNode config) {
        ConfigNode rawCaptureNode = config.subConfig("rawCapture");
        Collection<ConfigNode> maskFilterChildren;
        String maskingRegex;
        List<MaskingFilter> maskingFiltersForConfig = new ArrayList<>();

        if (!rawCaptureNode.isEmpty()) {
            maskFilterChildren = rawCaptureNode.getChildren(MASKING_KEY);
            for (ConfigNode maskFilter : maskFilterChildren) {
                if (!maskFilter.isEmpty()) {
                    maskingRegex = (String) maskFilter.get(URL_REGEX_KEY);
                    Collection<MaskAction> actionRequest;
                    Collection<MaskAction> actionResponse;

                    try {
                        actionRequest = buildActions(REQUEST_KEY, maskFilter);
                        actionResponse = buildActions(RESPONSE_KEY, maskFilter);
                        maskingFiltersForConfig.add(
                                new MaskingFilter(
                                        Pattern.compile(
                                                maskingRegex,
                                                caseSensitive ? Pattern.CASE_INSENSITIVE : 0),
                                        actionRequest,
                                        actionResponse));
                    } catch (Exception e) {
                        logger.log('e',"failed to compile regular expression=%s",maskingRegex, e);
                    }
                }
            }
        }
        return maskingFiltersForConfig;
    }

    /**
     * A value outside 0..100 falls back to 100: 150 gives 100, -5 gives 100, and 50 stays 50.
     */
    public final int parseSampleRate(ConfigNode filterModel) {
        Integer sampleRate = filterModel.getOrDefault(HttpFilterConfig.SAMPLE_RATE_KEY, HttpFilterConfig.DEFAULT_SAMPLE_RATE);
        if (sampleRate == null || sampleRate < 0 || sampleRate > 100) {
            sampleRate = DEFAULT_SAMPLE_RATE;
        }
        return sampleRate;
    }

    /**
     * Acts only when filteringRules exists. In that case the top-level hosts, statusCodes,
     * contentType and urlRegex are gathered into one extra rule, with urlRegex renamed to
     * urlRegexToExclude. For example, {filteringRules:[A], hosts:["h"]} becomes filteringRules [A,
     * {hosts:["h"]}]. Without filteringRules, the node is returned unchanged and parseRules turns
     * those top-level keys into the default rule instead.
     */
    public final ConfigNode normalizeRawCapture(ConfigNode rawCaptureNode) {
        /*
         * Wraps the attributes of a single "filtering rule" given directly in the rawCapture properties
         * into the "filteringRules" JSON array.
         */
        Map rawCaptureAsMap = rawCaptureNode.asMap();
        if (rawCaptureAsMap.containsKey(FILTERING_RULES_KEY)) {
            Map rawCaptureWithoutFilteringRules = new HashMap<>();
            if (rawCaptureAsMap.containsKey(HOSTS_KEY)) {
                rawCaptureWithoutFilteringRules.put(HOSTS_KEY, rawCaptureAsMap.get(HOSTS_KEY));
            }
            if (rawCaptureAsMap.containsKey(STATUS_CODES_KEY)) {
                rawCaptureWithoutFilteringRules.put(STATUS_CODES_KEY, rawCaptureAsMap.get(STATUS_CODES_KEY));
            }
            if (rawCaptureAsMap.containsKey(CONTENT_TYPE_KEY)) {
                rawCaptureWithoutFilteringRules.put(CONTENT_TYPE_KEY, rawCaptureAsMap.get(CONTENT_TYPE_KEY));
            }
            if (rawCaptureAsMap.containsKey(URL_REGEX_KEY)) {
                rawCaptureWithoutFilteringRules.put(URL_REGEX_TO_EXCLUDE_KEY, rawCaptureAsMap.get(URL_REGEX_KEY));
            }
            if (!CollectionUtils.isEmptyMap(rawCaptureWithoutFilteringRules)) {
                // a copy: the configuration's own list stays as loaded
                Map normalized = new HashMap<>(rawCaptureAsMap);
                // The extra rule is appended after the configured ones, so the first-match search
                // tries it last. Having no sampleRate of its own, it samples at 100.
                Collection rules = new ArrayList<>((Collection) rawCaptureAsMap.get(FILTERING_RULES_KEY));
                rules.add(rawCaptureWithoutFilteringRules);
                normalized.put(FILTERING_RULES_KEY, rules);
                rawCaptureNode = new MapConfig(normalized, 0);
            }
        }
        return rawCaptureNode;
    }
}

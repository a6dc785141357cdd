package com.soltefen.mobile.masking;

import android.text.TextUtils;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class RuleRepository {

    public static final Logger LOG = LogFactory.getLogger(RuleRepository.class);

    public static final String RULES_KEY = "rules";
    public static final String URL_MATCHER_KEY = "urlMatcher";
    public static final String ID_KEY = "id";
    public static final String PATH_KEY = "path";
    public static final String ATTRIBUTES_KEY = "attributes";
    public static final String REQUEST_KEY = "req";
    public static final String RESPONSE_KEY = "res";
    public static final String TYPE_KEY = "type";

    public final Collection<UrlRule> rules = Collections.synchronizedList(new ArrayList<>());

    public UrlRule findRuleForUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        synchronized (rules) {
            for (UrlRule rule : rules) {
                if (url.contains(rule.getUrlMatcher())) {
                    return rule;
                }
            }
        }
        return null;
    }

    public Collection<UrlRule> getRules() {
        return rules;
    }

    public final Collection<UrlRule.RuleEntry> parseRuleEntries(Collection<Map<String, Object>> entries) {
        if (null != entries && !entries.isEmpty()) {
            Collection<UrlRule.RuleEntry> parsedEntries = new ArrayList<>(entries.size());
            for (Map<String, Object> entry : entries) {
                String id = (String) entry.get(ID_KEY);
                Collection<String> attributes = (Collection<String>) entry.get(ATTRIBUTES_KEY);
                Collection<String> paths = (Collection<String>) entry.get(PATH_KEY);
                if (attributes != null && !attributes.isEmpty()) {
                    parsedEntries.add(new UrlRule.RuleEntry(id, attributes, paths));
                } else {
                    LOG.log('e', "wrong configuration attributes=%s,paths=%s", attributes, paths);
                }
            }
            return parsedEntries;
        }
        return null;
    }

    public void loadRules(ConfigNode configNode) {
        Collection<UrlRule> loaded = new ArrayList<>();
        for (Iterator<?> iterator = configNode.getCollectionOrDefault(RULES_KEY, Collections.EMPTY_SET).iterator(); iterator.hasNext(); ) {
            Map<String, Object> rule = (Map<String, Object>) iterator.next();
            Collection<UrlRule.RuleEntry> requests = parseRuleEntries((Collection<Map<String, Object>>) rule.get(REQUEST_KEY));
            Collection<UrlRule.RuleEntry> responses = parseRuleEntries((Collection<Map<String, Object>>) rule.get(RESPONSE_KEY));
            String urlMatcher = (String) rule.get(URL_MATCHER_KEY);
            String type = (String) rule.get(TYPE_KEY);
            if ((requests != null || responses != null) && !TextUtils.isEmpty(urlMatcher) && !TextUtils.isEmpty(type)) {
                loaded.add(new UrlRule(urlMatcher, type, requests, responses));
            } else {
                LOG.log('e', "wrong configuration requests=%s, responses=%s", requests, responses);
            }
        }
        synchronized (rules) {
            rules.clear();
            rules.addAll(loaded);
        }
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }
}

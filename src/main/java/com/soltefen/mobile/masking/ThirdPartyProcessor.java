/*
 * Turns captured HTTP exchanges into third-party events. load reads the thirdParty section of the
 * config into the extractor and the rule repository. process then takes PayLoad events, finds the
 * rule for the exchange's URL and runs the extractor for its HTTP method. It stores the result as
 * a ThirdPartyPayload and recategorizes the event as thirdPartyEvent.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.HttpTransaction;

import java.util.Collection;
import java.util.Map;

public class ThirdPartyProcessor extends EventProcessor implements FeatureSource {

    public static final Logger logger = LogFactory.getLogger(ThirdPartyProcessor.class);
    public static final String THIRD_PARTY_KEY = "thirdParty";

    public final RuleRepository ruleRepository;
    public final RequestDataExtractor dataCollector;

    public ThirdPartyProcessor() {
        this(new RuleRepository(), new RequestDataExtractor());
    }

    public ThirdPartyProcessor(RuleRepository rules, RequestDataExtractor collector) {
        ruleRepository = rules;
        dataCollector = collector;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventHandler.EventType eventType) {
        // When no rules are loaded, or for any other event type, the event passes through
        // unchanged.
        if (EventHandler.EventType.PayLoad != eventType || ruleRepository.isEmpty()) {
            return ProcessResult.Processed;
        }
        HttpTransaction hybridState = eventInfo.getHybridState();
        // A payload event that lacks an exchange or a response is dropped with Discard.
        if (hybridState == null || hybridState.getResponse() == null) {
            logger.log('w', "unexpected state pay load data is null for pay load event");
            return ProcessResult.Discard;
        }
        String url = hybridState.getUrl();
        final UrlRule rule = ruleRepository.findRuleForUrl(url);
        // Unmatched URLs, and methods with no extractor, leave the event as it was, still returned
        // as Processed.
        if (null == rule) {
            return ProcessResult.Processed;
        }
        logger.log('d', "Start explorer data=%s", hybridState);
        RequestDataExtractor.Extractor proc = dataCollector.getExtractor(hybridState.getMethod());
        if (null != proc) {
            Collection<Map<String, Object>> parameters = proc.extract(hybridState, rule);
            final ThirdPartyPayload thirdPartyPayload = new ThirdPartyPayload(parameters, rule.getType(), rule.getUrlMatcher());
            eventInfo.setPayload(thirdPartyPayload);
            eventInfo.setCategory(EventType.thirdPartyEvent);
        }
        return ProcessResult.Processed;
    }

    /**
     * Configures the extractor before loading the rules, both from the same sub-config node.
     */
    @Override
    public void load(ConfigNode root) {
        ConfigNode config = root.subConfig(THIRD_PARTY_KEY);
        dataCollector.configure(config);
        ruleRepository.loadRules(config);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }
}

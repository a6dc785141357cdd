package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.EmptyConfig;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.GestureInsight;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Detect struggles according to the configuration.
 * This filter will feed the stream of events to separate queues specific per event type.
 * For each trigger type tasks are assigned, and will take the relevant data from the queue to try and analyze the
 * struggle.
 *
 * A struggle is a state in which the user has to take additional action in order to solve a problem that is related to
 * the application UI or performance.
 * Such struggle can be a set of clicks that do not lead to any action performed by the user,
 * a gesture of the user to zoom in order to read content
 * or multiple clicks of a user that do not progress the user on the app specific use case.
 *
 */
public class StruggleDetector extends EventProcessor implements FeatureSource {

    public static final Logger logger = LogFactory.getLogger(StruggleDetector.class);
    public StruggleTaskFactory taskFactory;
    /**
     * Replaced on every configure, so events already queued are dropped whenever a config is
     * loaded.
     */
    public EventQueueRegistry queues;

    /**
     * Create a new instance of StruggleDetector
     * @param serviceLocator for injection
     */
    public StruggleDetector(ServiceLocator serviceLocator) {
        super(serviceLocator);
        // Configures from an empty config, so queues and taskFactory are set before any load.
        Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> defaultSettings = new StruggleConfig(EmptyConfig.getInstance()).getSettings();
        configure(defaultSettings);
    }

    /**
     * Maps each struggle type to the trigger whose events it analyzes.
     */
    public static Map<GestureInsight.InsightType, EventType> defaultTriggerMap() {
        // FORM_VALIDATION_ERROR maps to Touch, so enabling it opens a Touch queue even though it
        // gets no task.
        Map<GestureInsight.InsightType, EventType> triggerMap = new HashMap<GestureInsight.InsightType, EventType>();
        triggerMap.put(GestureInsight.InsightType.RAGE_CLICK, EventType.Touch);
        triggerMap.put(GestureInsight.InsightType.DEAD_CLICK, EventType.Touch);
        triggerMap.put(GestureInsight.InsightType.ZOOM, EventType.Touch);
        triggerMap.put(GestureInsight.InsightType.TOO_MANY_TILTS, EventType.Tilt);
        // labelled by EventRepository when the texts captured with a touch match a formValidationStruggle rule
        triggerMap.put(GestureInsight.InsightType.FORM_VALIDATION_ERROR, EventType.Touch);
        return triggerMap;
    }

    @Override
    public ProcessResult process(EventInfo event, EventType method) {

        // An event that already carries a state is neither queued nor re-evaluated.
        if (event.getStateInfo() != null) {
            logger.log('d', "Struggle already set for eventInfo %s. ignoring", event);
            return ProcessResult.Processed;
        }
        logger.log('d', "triggerMethod %s", method);
        // Debug events skip queuing and all tasks.
        if (EventType.Debug == method) {
            return ProcessResult.Processed;
        }
        // queue the event and clear the queues affected by its trigger
        queues.addEvent(event, method);

        // get all tasks for the given type
        final Collection<StruggleTask> tasks = taskFactory.getTasks(method);
        // Null means no enabled type uses this trigger.
        if (tasks == null || tasks.isEmpty()) {
            return ProcessResult.Processed;
        }
        // Tasks are tried in enum order, and only the first accepting task executes. Later tasks
        // never see this event.
        for (StruggleTask task : tasks) {
            if (task.accepts(event)) {
                logger.log('d', "task accept %s", method);
                task.execute(event);
                break;
            }
        }
        return ProcessResult.Processed;
    }

    /**
     * Build all struggle filters according to the configuration.
     *
     * @param config for the given app.
     */
    @Override
    public void load(ConfigNode config) {
        Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> settings = new StruggleConfig(config).getSettings();
        configure(settings);
    }


    /**
     * Configure the detector with required queues and tasks.
     */
    public final void configure(Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> struggleSettings) {
        // The registry is built first because the factory takes its queues from it.
        queues = new EventQueueRegistry(struggleSettings);
        taskFactory = new StruggleTaskFactory(struggleSettings, queues);
    }



    public interface StruggleTask {

        /**
         * @return true if this Struggle gets triggered with the given EventData.
         */
        boolean accepts(EventInfo eventData);

        /**
         * @return the type of trigger that will cause executed this task.
         * (eg screen change, touch event, tilt event...)
         */
        EventType getTriggerType();

        /**
         * Execute the struggle on the Event.
         * @param eventInfo whose StateInfo we want to set with struggle of the given InsightType.
         */
        void execute(EventInfo eventInfo);
    }

    public EventQueueRegistry getQueues() {
        return queues;
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.FEATURE_RATIOS;
    }
}

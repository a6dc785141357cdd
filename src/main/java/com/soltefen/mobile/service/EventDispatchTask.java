package com.soltefen.mobile.service;

import android.util.Pair;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskScheduler;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatchTask implements FeatureSource, Runnable, Configs.ResultCallback {

    public interface DispatchListener {
        void onDispatched();
    }

    public static final String SIZE_KEY = "size";
    public static final String DURATION_KEY = "duration";

    public static final Logger LOG = LogFactory.getLogger(EventDispatchTask.class);
    public final EventDispatcher eventQueue;
    public int eventCount;
    public final TaskScheduler scheduler;
    public final FeatureCapabilities settings;
    public final long delayMs;
    public long periodMs;
    public long lastRunTime;
    public final Configs dispatcher;
    public final ConfigFetcher suspensionCheck;

    public int serviceMode = 0;
    /**
     * Copy-on-write lets listeners be added while run iterates.
     */
    public final Collection<DispatchListener> listeners = new CopyOnWriteArrayList<>();

    public EventDispatchTask(TaskScheduler scheduler,
                             EventDispatcher queue,
                             Configs service,
                             ConfigFetcher suspensionController,
                             FeatureCapabilities settings) {
        // The defaults are a 4000 ms first delay and a 10000 ms period.
        this(scheduler, queue, service, suspensionController, settings, 4000, 10000);
    }

    public EventDispatchTask(TaskScheduler scheduler,
                             EventDispatcher queue,
                             Configs service,
                             ConfigFetcher suspensionController,
                             FeatureCapabilities settings,
                             long delayMs,
                             long periodMs) {
        eventQueue = queue;
        dispatcher = service;
        suspensionCheck = suspensionController;
        this.scheduler = scheduler;
        this.settings = settings;
        this.delayMs = delayMs;
        this.periodMs = periodMs;
    }

    /**
     * This is where we actually pull events from the queue
     * and pass them to the service
     *
     * @return the number of event dispatched
     */
    public final int dispatchEvents() {
        // Mode 0 sends whole events; mode 1 sends event ids together with their key.
        if (serviceMode == 0) {
            List deliverable = eventQueue.getEventsToDispatch();
            if (deliverable == null) {
                LOG.log('w', "unexpected state : events to dispatch is null ");
                return 0;
            }
            if( deliverable.isEmpty()) {
                LOG.log('d', "No events in queue, aborting task.");
                return 0;
            }

            dispatcher.sendEvents(deliverable, this);
            // This counts events handed to the service, not confirmed ones; the confirmation
            // arrives in onResult.
            return deliverable.size();
        } else {
            Pair deliverable = eventQueue.getKeyedEventsToDispatch();

            if (deliverable == null || ((List) deliverable.second).isEmpty()) {
                LOG.log('w', "unexpected state : events to dispatch is null");
                return 0;
            }

            LOG.log('d', "starting service");

            List events = (List) deliverable.second;
            dispatcher.sendEventIds(events, (String) deliverable.first, this);
            return events.size();
        }
    }


    public final void setPeriodSeconds(int seconds) {
        periodMs = seconds * 1000;
    }

    public void addListener(DispatchListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onResult(Configs.KeyValueStore bundle) {
        try {
            boolean result = bundle.getBoolean("result");
            LOG.log('d', "Received response from service %b", result);
            int completedEvents = bundle.getInt("completedEvents");
            int durationSec = bundle.getInt(DURATION_KEY);
            int dataSize = bundle.getInt(SIZE_KEY);

            // This is bytes per second, for example 50000 bytes over 4 s gives 12500. A zero
            // duration gives 0 instead of dividing by zero.
            int speedHint = durationSec > 0 ? (dataSize / durationSec) : 0;

            eventQueue.onDispatchCompleted(result, completedEvents, speedHint);

        } catch (Exception e) {
            LOG.log('e', "exception %s when reading bundle %s", e.getMessage(), bundle.toString());
        }
    }

    @Override
    public void load(ConfigNode settings) {
        // An excluded session never schedules, and serviceMode keeps its old value.
        boolean rc = settings.getOrDefault("monitorSession", false);
        if (!rc) {
            LOG.log('i', "Reporting thread won't start as session is excluded from monitoring");
            return;
        }
        this.serviceMode = this.settings.isEnabled(Feature.uploadByIds) ? 1 : 0;
        int intervalSec = settings.getOrDefault("reportEventIntervalSec", 10);
        setPeriodSeconds(intervalSec);
        cancelTask(); // a refreshed configuration's interval replaces the running one
        scheduleTask();
    }

    @Override
    public void onFailure(Throwable e) {
        LOG.log('e', "Could not start event dispatch task due to error %s", e.getMessage());
        // A start failure is reported as an unsuccessful dispatch of zero events.
        eventQueue.onDispatchCompleted(false, 0, 0);
    }

    public final void scheduleTask() {
        LOG.log('d', "scheduling Event Dispatch Task [ delay %d; period %d ]", delayMs, periodMs);
        try {
            // Stamped at scheduling, so the first run logs the time since it was scheduled.
            lastRunTime = System.currentTimeMillis();
            scheduler.scheduleRepeating(this, TaskScheduler.TaskType.Service, delayMs, periodMs);
        } catch (TaskSchedulingException e) {
            LOG.log('w', "Failed starting task for task token %s", e, e.getKind());
        }
    }

    public void cancelTask() {
        scheduler.cancelTask(TaskScheduler.TaskType.Service);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();
        LOG.log('d', "Starting task, time since last time %d", (currentTime - lastRunTime));
        try {
            // Only dispatch events if the service is idle and no request is in flight
            if (!dispatcher.isCallbackPending(serviceMode) && !suspensionCheck.isInFlight()) {
                if (dispatchEvents() > 0) {
                    LOG.log('d', "starting service");
                } else if (!listeners.isEmpty()) {
                    for (DispatchListener l : listeners) {
                        l.onDispatched();
                    }
                }
            } else {
                LOG.log('d', "task suspended as service processing another 1");
            }
        } catch (Exception e) {
            LOG.log('e', "Dispatch Task failed with exception %s", e.getMessage());
        } finally {
            // This is in finally so the interval log stays right even after an exception.
            lastRunTime = currentTime;
        }
    }
}

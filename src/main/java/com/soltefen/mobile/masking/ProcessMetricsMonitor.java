/*
 * Attaches a MetricsRecord to every event except Debug ones, carrying the latest memory snapshot,
 * CPU samples and battery level, plus page-unload timings or a text-input sequence depending on
 * the event type. load reads the monitorMetrics config, then scheduleProfiling restarts two
 * repeating scheduler tasks: one calls settings.sample() for CPU, the other stores memory figures
 * in the shared memoryState. process reads only that stored snapshot for memory, so event handling
 * and sampling run independently.
 */
package com.soltefen.mobile.masking;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.payload.MetricsRecord;
import com.soltefen.mobile.screen.PageUnloadMetrics;
import com.soltefen.mobile.cpu.SessionState;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.tasks.TaskScheduler.TaskType;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.LocaleUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class ProcessMetricsMonitor extends EventProcessor implements FeatureSource {
    public static final Logger LOG = LogFactory.getLogger(ProcessMetricsMonitor.class);
    public static final Locale LOCALE = LocaleUtils.getUsLocale();
    public static final String TAG = "w";
    public static final int ZERO = 0;
    public static final String MEMORY_FORMAT = "[dalvikPss : %d; dalvikPrivateDirty : %d; dalvikSharedDirty : %d; " +
            "nativePss : %d nativePrivateDirty : %d; nativeSharedDirty : %d; nativePrivateDirty : %d; nativeSharedDirty : %d ]";
    /**
     * Dynamic Collector enable flags
     */
    public Boolean cpuEnabled = Boolean.TRUE;
    /**
     * Only scheduleProfiling reads this; process attaches the memory snapshot whatever this flag
     * holds.
     */
    public Boolean memoryEnabled = Boolean.TRUE;
    public Boolean batteryEnabled = Boolean.TRUE;


    public final SessionState settings;
    public final FeatureCapabilities featureGate;
    public final TaskScheduler scheduler;
    public BatteryMonitor batteryProvider;
    public ActivityManager activityManager;
    public final Context appContext;
    /** Shared by the chains' monitors: the memory task (one per scheduler) runs for whichever monitor loaded last. */
    public static final AtomicReference<MemoryState> memoryState = new AtomicReference<>(new MemoryState(-1, -1, -1));

    /**
     * Services are fetched by numeric id and cast; the Context must be non-null because the
     * ActivityManager is looked up from it at once.
     */
    public ProcessMetricsMonitor(ServiceLocator locator, SessionState settings) {
        super(locator);
        this.settings = settings;
        batteryProvider = (BatteryMonitor) locator.getService(23);
        appContext = (Context) locator.getService(6);
        activityManager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        featureGate = (FeatureCapabilities) locator.getService(12);
        scheduler = (TaskScheduler) locator.getService(10);
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public ProcessResult process(EventInfo info, EventType eventType) {
        if (EventType.Debug == eventType) {
            return ProcessResult.Processed;
        }
        // One get() gives three values from the same sample; until the memory task runs, or right
        // after a reset, all three are -1.
        MemoryState mem = memoryState.get();
        MetricsRecord record = new MetricsRecord(mem.level, mem.usedMemory, mem.freeMemory);
        // The timestamp is copied only when CPU collection is on and the timestamp is positive.
        if (cpuEnabled) {
            record.setCpuUsage(settings.getSamples());
            if (info.getTimeStamp() > 0) {
                record.setTimestamp(info.getTimeStamp());
            }
        }

        // Battery level is refreshed on each processed event rather than by a scheduled task.
        if (batteryEnabled) {
            record.setBatteryLevel(batteryProvider.refreshBatteryLevel());
        }

        switch (eventType) {
            // Record the first Render Time and Page Finish
            case PageUnload:
                long firstMetric, pageFinish;
                PageUnloadMetrics state = info.getState();
                // State may be missing, which skips the timings but still copies the states list;
                // only positive elapsed times are recorded.
                if (state != null) {
                    firstMetric = state.getFirstRender().getElapsedMs();
                    if (firstMetric > ZERO) {
                        record.setFirstRenderTime(firstMetric);
                    }
                    pageFinish = state.getPageFinish().getElapsedMs();
                    if (pageFinish > ZERO) {
                        record.setPageFinishTime(pageFinish);
                    }
                }
                record.setStates(info.getStates());
                break;
            case View:
                // Only SetText view actions carry a sequence; other event types get nothing beyond
                // the common fields.
                if (info.getActionType() == ActionType.SetText) {
                    record.setSequence(info.getSequence());
                }
                break;
        }
        info.setMetrics(record);
        return ProcessResult.Processed;
    }

    @Override
    public void load(ConfigNode settings) {
        // Here settings is the ConfigNode parameter, shadowing the SessionState field. CPU needs
        // both its config flag and the cpuProfiling feature.
        ConfigNode node = settings.subConfig("monitorMetrics");
        cpuEnabled = node.getOrDefault("cpu", Boolean.TRUE);
        cpuEnabled = cpuEnabled && featureGate.isEnabled(Feature.cpuProfiling);
        memoryEnabled = node.getOrDefault("memory", Boolean.TRUE);
        batteryEnabled = node.getOrDefault("battery", Boolean.TRUE);

        scheduleProfiling();
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    public final long readTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Debug.MemoryInfo gives PSS in kilobytes, so the result is in bytes: 51200 kB becomes
     * 52428800.
     */
    public final int readProcessPss() {
        Debug.MemoryInfo debug = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debug);
        if (LOG.isDebugEnabled()) {
            LOG.log('d', "Process Metrics for application %s is %s", appContext.getPackageName(),
                    String.format(LOCALE, MEMORY_FORMAT,
                            debug.dalvikPss, debug.dalvikPrivateDirty, debug.dalvikSharedDirty,
                            debug.nativePss, debug.nativePrivateDirty, debug.nativeSharedDirty,
                            debug.nativePrivateDirty, debug.nativeSharedDirty));
        }

        return debug.getTotalPss() * 1024;
    }

    public final void scheduleProfiling() {
        TaskType taskType = TaskType.ProfileCpu;
        // Both task types are cancelled and the snapshot is reset before rescheduling, so a
        // repeated load does not report values from the previous configuration.
        scheduler.cancelTask(taskType);
        scheduler.cancelTask(TaskType.ProfileMemory);
        memoryState.set(new MemoryState(-1, -1, -1));
        // CPU sampling also needs settings.isSupported(); the task starts with delay 0 and repeats
        // every 250 scheduler units, feeding the samples that process reads through getSamples().
        if (cpuEnabled && settings.isSupported()) {
            try {
                scheduler.scheduleRepeating(new Runnable() {
                    @Override
                    public void run() {
                        settings.sample();
                    }
                }, taskType, 0L, 250L);
            } catch (TaskSchedulingException e) {
                LOG.log('e', "Could not schedule cpu profiling task due to exception", e);
            }
        }
        // Needs the ActivityManager from the constructor; the first run comes after delay 5, then
        // every 3000 units.
        if (memoryEnabled && activityManager != null) {
            try {
                scheduler.scheduleRepeating(new Runnable() {
                    @Override
                    public void run() {
                        // MemoryState takes free before used: level gets total device memory,
                        // freeMemory the native heap free size, usedMemory the process PSS in
                        // bytes. A new immutable object is swapped in atomically, so process never
                        // sees a mix of two samples.
                        MemoryState state = new MemoryState(readTotalMemory(), Debug.getNativeHeapFreeSize(), readProcessPss());
                        memoryState.set(state);
                        LOG.log('d',"calc state=%s", state);
                    }
                }, TaskType.ProfileMemory, 5L, 3000L);
            } catch (TaskSchedulingException e) {
                LOG.log('e', "Could not schedule memory profiling task due to exception", e);
            }
        }
    }


    /**
     * Immutable memory triple; -1 in each field means no sample has been taken since the last
     * reset.
     */
    public static class MemoryState {
        public final long level;
        public final int usedMemory;
        public final long freeMemory;

        public MemoryState(long level, long freeMemory, int usedMemory) {
            this.level = level;
            this.freeMemory = freeMemory;
            this.usedMemory = usedMemory;
        }

        @Override
        public String toString() {
            return "MemoryState{" +
                    "level=" + level +
                    ", free=" + freeMemory +
                    ", used=" + usedMemory +
                    '}';
        }
    }
}

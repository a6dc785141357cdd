/*
 * Installs itself as the default uncaught-exception handler for all threads, reports each uncaught
 * throwable through the injected reporter, then passes the same throwable on to the handler that
 * was the default before. Nothing is caught until install runs. load reads configuration and
 * decides whether the reporter is asked to collect all threads. A static time stamp and a weak
 * reference to the last throwable let a second delivery of the very same throwable within one
 * minute be dropped instead of reported again.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class CrashHandler implements Thread.UncaughtExceptionHandler, FeatureSource {

    public static final String CRASH_RECORDING_KEY = "crashRecording";
    public static final String COLLECT_ALL_THREADS_KEY = "collectAllThreads";
    public static final boolean DEFAULT_COLLECT_ALL_THREADS = false;
    public static final Logger LOG = LogFactory.getLogger(CrashHandler.class);
    public final UncaughtExceptionReporter crashReporter;
    public boolean collectAllThreads;
    public Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Static, so it is shared by every instance; it is written in the finally block of
     * uncaughtException, so it is updated even when reporting fails.
     */
    public static long lastCrashTimeMillis;
    public static final long RECURSION_WINDOW_MS = 60_000L;
    /**
     * Weak, so the handler does not keep the last throwable and its stack alive; once that object
     * is collected, the recursion check treats the next crash as new.
     */
    public static WeakReference<Throwable> lastCrashThrowable;

    public CrashHandler(UncaughtExceptionReporter crashReporter) {
        this.crashReporter = crashReporter;
        collectAllThreads = DEFAULT_COLLECT_ALL_THREADS;
    }

    public void install(){
        Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentUncaughtExceptionHandler == null){
            LOG.log('d', "DefaultUncaughtException is empty");
        } else {
            LOG.log('d', "Replacing current application UncaughtExceptionHandler %s with Glassbox UncaughtExceptionHandler", currentUncaughtExceptionHandler);
            // When the current default is already a CrashHandler, its saved predecessor is taken
            // instead, so a second install still forwards to the earlier non-CrashHandler handler
            // and not to another CrashHandler.
            previousHandler = currentUncaughtExceptionHandler instanceof CrashHandler ? ((CrashHandler) currentUncaughtExceptionHandler).previousHandler : currentUncaughtExceptionHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void load(ConfigNode configuration) {
        final ConfigNode crashConfigs = configuration.subConfig(CRASH_RECORDING_KEY);
        // A missing collectAllThreads key under crashRecording yields false, the same as the
        // constructor default.
        collectAllThreads = crashConfigs.getOrDefault(COLLECT_ALL_THREADS_KEY, Boolean.FALSE).booleanValue();
    }

    public void restorePreviousHandler() {
        // previousHandler is null when no default existed at install time, which leaves threads
        // without any default handler afterwards.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        LOG.log('w', "replace the UncaughtExceptionHandler by the internal %s", previousHandler);
    }

    public Thread.UncaughtExceptionHandler getPreviousHandler(){
        return previousHandler;
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            final Throwable lastCaughtThrowable = lastCrashThrowable != null ? lastCrashThrowable.get() : null;
            // The check is by identity: only the same Throwable object seen again within
            // RECURSION_WINDOW_MS (60 000 ms) counts as a re-entry; a different exception, or the
            // same one 61 s later, is reported.
            if (lastCaughtThrowable != null && lastCaughtThrowable == e && System.currentTimeMillis() - lastCrashTimeMillis < RECURSION_WINDOW_MS) {
                LOG.log('w',  "we in recursive call");
                return;
            }
        } catch (Exception ex) {
            LOG.log('s', "error while checking recursive call", ex);
            // When the check itself throws, the method returns here, so the crash is neither
            // reported nor forwarded.
            return;
        }
        try {
            crashReporter.reportUncaught(EventBus.EventKind.Error, t, e,  collectAllThreads, true);
        } catch (Exception ex) {
            LOG.log('s',  "Exception while processing uncaught excretion", ex);
        } finally {
            // The finally block runs even when the reporter throws. The last-crash state is set
            // before forwarding, so if the previous handler routes the same throwable back here,
            // the check above drops it.
            lastCrashTimeMillis = System.currentTimeMillis();
            lastCrashThrowable = new WeakReference<>(e);
            if (previousHandler != null){
                previousHandler.uncaughtException(t, e);
            }
        }
    }
}

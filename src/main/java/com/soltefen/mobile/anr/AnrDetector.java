package com.soltefen.mobile.anr;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * An Application Not Responding watch dog
 */
public class AnrDetector implements Runnable {

    /**
     * A default ANR detection time
     */
    private static final int DEFAULT_ANR_TIME = 4500;
    /**
     * The name of the Application Not Responding section
     */
    public static final String SECTION_NAME = "anrDetection";
    /**
     * A key for an Application Not Responding threshold time
     */
    public static final String TIME_KEY = "anrTime";
    /**
     * A class logger
     */
    public static final Logger LOG = LogFactory.getLogger(AnrDetector.class);

    /**
     * The main looper used for the ANR logic
     */
    public final Looper mainLooper;
    /**
     * The flag that signals whether the main thread has run the posted check
     */
    public final ResponseFlag responseFlag;
    /**
     * A handler used for posting the checks to the main thread
     */
    public final Handler handler;
    /**
     * The time at which the current check was posted
     */
    public long anrStartTime;
    /**
     * The threshold time in milli seconds before the ANR event occurs
     */
    public final int thresholdMillis;
    /**
     * A flag showing if an Anr has been reported during ANR check
     */
    public boolean reported;
    /**
     * An {@link AnrException} filled with the stack trace of the thread of {@code mainLooper}
     */
    public AnrException anrException;
    /**
     * An event dispatcher used for forwarding ANR events
     */
    public final EventBus dispatcher;

    /**
     * Constructor for the detector
     *
     * @param dispatcher  A dispatcher for ANR event
     * @param configStore The configuration store used by the SDK
     */
    public AnrDetector(EventBus dispatcher, ConfigNode configStore) {
        //Creates the handler and the response flag
        this(dispatcher, configStore, new Handler(Looper.getMainLooper()), new ResponseFlag());
    }

    /**
     * Constructor with a given handler and flag
     *
     * @param dispatcher    A dispatcher for ANR event
     * @param configStore   The configuration store used by the SDK
     * @param handler       The handler the checks are posted to
     * @param flag          The flag posted with each check
     */
    public AnrDetector(EventBus dispatcher, ConfigNode configStore, Handler handler, ResponseFlag flag) {
        // With the injected handler and flag, tests can drive the checks without a real main
        // thread. The watched thread is always the main looper's thread.
        this.handler = handler;
        this.responseFlag = flag;

        //Set the flag to true for initialization, the flag will change according as the time progress
        this.responseFlag.setResponded(true);

        this.dispatcher = dispatcher;
        // The threshold is read from "anrDetection"/"anrTime" and defaults to 4500 ms, so a stall
        // of 4.5 s or more is reported.
        this.thresholdMillis = configStore.subConfig(SECTION_NAME)
                                .getOrDefault(TIME_KEY, DEFAULT_ANR_TIME)
                                .intValue();
        this.mainLooper = Looper.getMainLooper();
    }

    /**
     * Get the passed time since the current check was posted
     *
     * @return The time in milli seconds elapsed since the current check was posted
     */
    public final long getElapsedMillis() {
        // This is wall-clock time, so a clock change between posting and checking shifts the
        // measured stall; a backward jump can make it negative.
        return System.currentTimeMillis() - anrStartTime;
    }

    /**
     * Reports an ANR event
     */
    public final void reportAnr(int sequenceCount) {
        // For the second event, crashDuration measures from the same posting as the first, so it
        // covers the whole stall. Example: posted at t=0, first event at 4600, second at 9000
        // gives 4600 and 9000.
        EventInfo errorInfo = new EventInfo("ANR");
        errorInfo.putProperty("crashDuration", getElapsedMillis());
        errorInfo.putProperty("exception", anrException);
        errorInfo.putProperty("currentThread", mainLooper.getThread());
        // The sequence count is 1 when the stall is found and 2 once the main thread has
        // recovered.
        errorInfo.putProperty("anrSequenceCount", sequenceCount);
        errorInfo.putProperty("isFatalException", false);
        dispatcher.dispatch(EventBus.EventKind.Error, errorInfo);
    }

    /**
     * Sets the Response flag initial values, post a new check and sets the start time
     */
    public final void startWatching() {
        // The flag is cleared before the post. If it were cleared after, a fast main thread could
        // run it first and the recovery would be lost.
        responseFlag.setResponded(false);
        anrStartTime = System.currentTimeMillis();
        //Don't care what the response will be as long as we get the flag
        handler.post(responseFlag);
    }

    /**
     * Checks if more time than the ANR threshold time has elapsed
     *
     * @return true if the threshold has passed, otherwise false
     */
    public final boolean isThresholdExceeded() {
        // The comparison is inclusive, so an elapsed time exactly equal to the threshold already
        // counts.
        return getElapsedMillis() >= thresholdMillis;
    }

    @Override
    public void run() {
        /*
         * 1. If the threshold has not passed yet, nothing is done
         * 2. Once the threshold has passed:
         *      2.1 If the main thread has run the flag, a second ANR event is reported when one was reported
         *          before (and the ANR state is cleaned), then a new check is posted
         *      2.2 If the main thread has not run the flag, an ANR event with the AnrException is reported
         *          once and the reported flag is raised
         */
        try {
            if (isThresholdExceeded()) {
                if (responseFlag.getResponded()) {
                    // The second event reuses the stack trace taken at detection, not the current
                    // one. Both are then cleared, so the next stall starts again with sequence 1.
                    if (reported) {
                        LOG.log('w', "ANR has completed, reporting second event");
                        reportAnr(2);
                        anrException = null;
                        reported = false;
                    }
                    startWatching();
                } else if (!reported) {
                    // The main thread's stack is captured at detection time, so the trace shows
                    // where it was blocked.
                    anrException = new AnrException(mainLooper.getThread().getStackTrace());
                    LOG.log('w', "Found ANR at", anrException);
                    reportAnr(1);
                    reported = true;
                }
            }
        }catch (Exception e){
            // Every exception is logged here, so none ever escapes run().
            LOG.log('e', "Failed checking ANR", e);
        }
    }
}

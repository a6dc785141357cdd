/*
 * Shared string keys for EventInfo: some serve as event names, such as PageUnload and
 * FragmentLoaded, others as keys into its property map, such as isFatalException, flutterViewId
 * and composeViewId. As interface fields they are implicitly public, static and final.
 */
package com.soltefen.mobile.event;

/**
 * Holds the keys used by app events.
 */
public interface EventKeys {

    String DOM="dom";
    String CONTEXT = "Context";
    String FOCUS = "Focus";
    String FOCUS_TIME = "FocusTime";
    String RAW_CAPTURE = "rawCapture";
    String RAW_HTTP = "rawhttp";
    String PAGE_UNLOAD = "PageUnload";
    String PAGE_UNLOAD_METRICS = "PageUnloadMetrics";
    String APP_BACKGROUND = "AppBackground";
    String PAGE_UNLOAD_FRAGMENTS_METRICS = "PageUnloadFragmentsMetrics";
    String ACTIVITY_LOADED = "ActivityLoaded";
    String FRAGMENT_LOADED = "FragmentLoaded";
    String EXCEPTION = "exception";
    String RUNNING_THREADS = "runningThreads";
    String CURRENT_THREAD = "currentThread";
    String CRASH_DURATION = "crashDuration";
    String IS_FATAL_EXCEPTION = "isFatalException";
    String ANR_SEQUENCE_COUNT  = "anrSequenceCount";
    String FLUTTER_VIEW_ID = "flutterViewId";
    String COMPOSE_VIEW_ID = "composeViewId";
    String IS_SYSTEM_COMPONENT = "isSystemComponent";

}

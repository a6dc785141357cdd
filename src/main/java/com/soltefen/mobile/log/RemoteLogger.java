/*
 * Keeps a bounded ring of recent log entries and turns level-'s' messages into "logEvent" events
 * that carry the message plus a snapshot of that ring. log filters by allowed level, non-empty
 * text and excluded template hash, then formats and truncates the text and appends the entry.
 * Events wait in pending until load turns on reporting; after that they go straight to the
 * EventBus. onSnapshot(ServiceLocator) must run before load, because load reads features and
 * dispatch uses sink. disable empties all of the state.
 */
package com.soltefen.mobile.log;

import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.CircularBuffer;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RemoteLogger implements Logger, FeatureSource, LifecycleListeners.SnapshotListener {

    public static final char DEFAULT_LEVEL = 'd';
    public static final int DEFAULT_MAX_MSG_SIZE = 1024; // Default maxMsgSize
    public static final int DEFAULT_PREV_MSG_MAX = 20; // Default prevMsgMax
    public static final boolean DEFAULT_VERBOSE = true;
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_ID = "id";
    public static final String KEY_PREV = "prev";

    public static final String REMOTE_LOG_SECTION = "c";
    public static final String KEY_MAX_MSG_SIZE = "maxMsgSize";
    public static final String KEY_EXCLUDE = "exclude";
    public static final String KEY_PREV_MSG_MAX = "prevMsgMax";
    public static final String KEY_LOG_LEVEL = "logLevel";
    public static final String KEY_ENABLED = "enabled";

    public static final String EVENT_NAME = "logEvent";
    public static final String REMOTE_LOG = "remoteLog";

    public final boolean verbose;
    public final Locale locale;

    /**
     * When false, log returns at once. load sets it from config and disable clears it.
     */
    public boolean enabled;
    /**
     * Holds hash codes of raw message templates (before argument formatting) whose messages are
     * dropped, and ids whose pending events are not replayed.
     */
    public Set<Integer> excludedIds;
    /**
     * Ring of recent entries, sized by prevMsgMax. setLevel replaces it with a new buffer.
     */
    public CircularBuffer<LogEntry> messages;
    public int maxMsgSize;
    public final Set<Character> allowedLevels;
    /**
     * A concurrent queue holding events created before reporting is switched on.
     */
    public final Collection<EventInfo> pending;
    public FeatureCapabilities features;
    public EventBus sink;
    /**
     * Chooses between dispatching an event and queueing it in pending.
     */
    public boolean reporting;

    public RemoteLogger(Locale locale, boolean verbose) {
        this.verbose = verbose;
        this.locale = locale;
        maxMsgSize = DEFAULT_MAX_MSG_SIZE;
        enabled = true;
        messages = new CircularBuffer<>(DEFAULT_PREV_MSG_MAX, LogEntry.class);
        allowedLevels = new HashSet<>();
        excludedIds = new HashSet<>();
        pending = new ConcurrentLinkedQueue<>();
        reporting = false;
        // With the defaults this yields capacity 20 and allowed levels d, i, w, e and s.
        setLevel(DEFAULT_PREV_MSG_MAX, DEFAULT_LEVEL);
    }

    /**
     * Manages level param, Sets the allowed log levels based on the given log level, Sets circular buffer size
     *
     * @param logLevel The minimum log level to report. Messages below this level will not be reported
     * V - Report everything (this includes V, D, I , W , E levels)
     * D - Report debug and above (inclusive). this includes  D, I , W , E )
     * I - Report information and above. this includes W, E levels
     * W - Report warnings and above. this includes E level
     * E - Report errors and above. exclude below levels
     * @return true if level was changed successfully, false otherwise
     */
    public final boolean setLevel(int prevMsgMax, char logLevel) {
        // The lock covers the buffer swap and the level rebuild, so two setLevel calls cannot
        // interleave.
        synchronized (this) {
            allowedLevels.clear();
            final CircularBuffer<LogEntry> oldMessages = messages;
            // pre allocate the datasource and add all of the previous messages
            messages = new CircularBuffer<>(prevMsgMax, LogEntry.class);
            if (!oldMessages.isEmpty()) {
                messages.addAll(oldMessages);
            }
            // The cases fall through on purpose: each adds its own level and every more severe
            // one. For example, 'i' yields i, w and e. Only lowercase characters match.
            switch (logLevel) {
                case 'v':
                    allowedLevels.add('v');

                case 'd':
                    allowedLevels.add('d');

                case 'i':
                    allowedLevels.add('i');

                case 'w':
                    allowedLevels.add('w');

                case 'e':
                    allowedLevels.add('e');
                    break;

                // Any other character returns false after allowedLevels has been cleared and the
                // buffer replaced. That leaves no level allowed, not even 's'.
                default: {
                    logError("can't mactch log level" , null);
                    return false;
                }
            }
            // Once any level has matched, 's' (snapshot) is always allowed.
            allowedLevels.add('s');
        }
        return true;
    }
    /**
     * The timestamp is taken now rather than from the entry. previous is the snapshot from
     * snapshotMessages.
     */
    public final EventInfo createEvent(int id, String msg, String errorMsg , Collection<Map<String, Object>> previous) {
        Map<String, Object> props = new HashMap<>(5);
        props.put(KEY_ID, id);
        props.put(KEY_MESSAGE, msg);
        props.put(KEY_ERROR_MESSAGE, errorMsg);
        props.put(KEY_TIMESTAMP, System.currentTimeMillis());
        props.put(KEY_PREV, previous);
        return new EventInfo(EVENT_NAME, props);
    }

    /**
     * Retrieve a snapshot of the data source array
     */
    public Collection<Map<String, Object>> snapshotMessages() {
        Collection<Map<String, Object>> prev = new ArrayList<>();
        // Null slots in the ring are skipped, so the result holds only real entries, each
        // converted with LogEntry.toMap.
        for (LogEntry msg : messages) {
            if (msg != null) {
                prev.add(msg.toMap());
            }
        }
        return prev;
    }

    @Override
    public void onSnapshot(ServiceLocator locator) {
        // Both services are cast without checks. load and the dispatching onSnapshot dereference
        // these fields.
        features = (FeatureCapabilities) locator.getService(12);
        sink = (EventBus) locator.getService(4);
    }

    public final void onSnapshot(EventInfo event) {
        if (reporting) {
            sink.dispatch(EventBus.EventKind.Debug, event);
        } else {
            pending.add(event);
        }
    }

    @Override
    public void load(ConfigNode configNode) {
        final ConfigNode remoteLogNode = configNode.subConfig(REMOTE_LOG);
        maxMsgSize = remoteLogNode.getOrDefault(KEY_MAX_MSG_SIZE, DEFAULT_MAX_MSG_SIZE);
        excludedIds = new HashSet<>(remoteLogNode.getCollectionOrDefault(KEY_EXCLUDE, Collections.<Integer>emptyList()));
        final int preMsgSize = remoteLogNode.getOrDefault(KEY_PREV_MSG_MAX, DEFAULT_PREV_MSG_MAX);
        // The configured value goes through String.valueOf. Anything that is not exactly one
        // character falls back to 'd'; for example, "warn" becomes 'd'.
        final String loggerLevel = String.valueOf(remoteLogNode.getOrDefault(KEY_LOG_LEVEL, DEFAULT_LEVEL));
        final char level = TextUtils.isEmpty(loggerLevel) || loggerLevel.length() != 1 ? DEFAULT_LEVEL : loggerLevel.charAt(0);
        // If setLevel rejects the level, the enabled and reporting settings below are not applied.
        if (setLevel(preMsgSize, level)) {
            // enabled and reporting are applied only when the config version is 0.
            if (configNode.getVersion() == 0) {
                enabled = remoteLogNode.getOrDefault(KEY_ENABLED, Boolean.TRUE);
                // Reporting needs both the enabled flag and the batchReporting feature. Otherwise
                // the logger is disabled and everything buffered is dropped.
                if (enabled && features.isEnabled(Feature.batchReporting)) {
                    reporting = true;
                    // reporting is already true, so each replayed event is dispatched directly.
                    // Events whose id is excluded are skipped, and the queue is cleared
                    // afterwards.
                    for (EventInfo event : pending) {
                        if (!excludedIds.contains(event.getProperty(KEY_ID))) {
                            onSnapshot(event);
                        }
                    }
                    pending.clear();
                } else {
                    disable();
                }
            }
        }
    }

    @Override
    public void onStart() {
    }

    /**
     * Clears allowedLevels as well, so shouldLog stays false even if enabled is later set to true.
     */
    public final void disable() {
        enabled = false;
        pending.clear();
        messages.clear();
        excludedIds.clear();
        allowedLevels.clear();
    }

    @Override
    public void onStop() {
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    /**
     * checks if debug level is enabled
     * @return true if enabled, false otherwise
     */
    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    /**
     * filters the messages
     * @param level - level of the message
     * @param message - actual message to log
     * @return true if message will be added to the db, otherwise the log message will be ignored
     */
    public final boolean shouldLog(char level, String message) {
        // The exclusion check hashes the unformatted template, so every message from the same
        // format string shares one id.
        return allowedLevels.contains(level) && !TextUtils.isEmpty(message) && !excludedIds.contains(message.hashCode());
    }

    @Override
    public void log(char level, String message, Throwable t, Object... args) {
        if (enabled) {
            LogEntry entry = null;
            try {
                if (shouldLog(level, message)) {
                    String errorMessage = null;
                    if (t != null) {
                        errorMessage = t.getMessage();
                    }
                    // The id is taken before formatting, which keeps it equal to the template hash
                    // used by shouldLog and excludedIds.
                    final int messageId = message.hashCode();
                    if (args != null && args.length > 0) {
                        message = String.format(locale, message, args);
                    }
                    // trim the messages if they exceed the maximum message size
                    if (message.length() > maxMsgSize) {
                        message = message.substring(0, maxMsgSize);
                    }
                    entry = new LogEntry(messageId, message, errorMessage);
                    // The snapshot is taken before the finally block adds this entry, so prev
                    // holds only earlier messages.
                    if ('s' == level) {
                        // get previous
                        Collection<Map<String, Object>> previous = snapshotMessages();
                        final EventInfo event = createEvent(entry.id, entry.message, entry.errorMessage, previous);
                        onSnapshot(event);
                    }
                }
            } catch (Exception e) {
                // Exceptions from formatting, event creation or dispatch are caught here and
                // handed to logError, so log never throws them to the caller.
                logError(String.format(locale, "Unexpected error when try to store message. level=%c, msg=%s, throwable=%s", level, message, t), e);
            } finally {
                // The entry is still stored when event creation or dispatch threw after it was
                // built.
                if (entry != null) {
                    try {
                        messages.add(entry);
                    } catch (Throwable ex) {
                        logError("Failed to add log message", ex);
                    }
                }
            }
        }
    }

    @Override
    public void log(char level, String message, Object... args) {
        log(level, message, null, args);
    }

    @Override
    public String toString(byte[] exportBlob) {
        return null;
    }

    public final void logError(String msg, Throwable throwable) {
    }

    @Override
    public void logViewHierarchy(View root) {
    }

    @Override
    public void logClassHierarchy(Class<?> clazz) {
    }

    @Override
    public void logTimeStampBefore(String tag) {
    }

    @Override
    public void logTimeStampAfter(String tag) {
    }

    /**
     * Captures its timestamp when constructed. toMap leaves out errorMessage when it is empty or
     * null.
     */
    public static class LogEntry {

        public static final String KEY_MESSAGE = "message";
        public static final String KEY_ERROR_MESSAGE = "errorMessage";
        public static final String KEY_TIMESTAMP = "timestamp";
        public static final String KEY_ID = "id";

        public final int id;
        public final String message;
        public final String errorMessage;
        public final long timestamp;

        public LogEntry(int id, String message, String errorMessage) {
            this.id = id;
            this.message = message;
            this.errorMessage = errorMessage;
            timestamp = System.currentTimeMillis();
        }

        public Map<String, Object> toMap() {
            final Map<String, Object> props = new HashMap<>(4);
            props.put(KEY_ID, id);
            props.put(KEY_MESSAGE, message);
            if (!TextUtils.isEmpty(errorMessage)) {
                props.put(KEY_ERROR_MESSAGE, errorMessage);
            }
            props.put(KEY_TIMESTAMP, timestamp);
            return props;
        }

    }
}

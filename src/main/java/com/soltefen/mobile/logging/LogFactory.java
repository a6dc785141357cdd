package com.soltefen.mobile.logging;

import android.util.Log;

/**
 * Hands out the SDK's loggers. They work before the SDK starts: each prints through {@link Log} under its
 * class's name, and passes its messages on to the remote logger once the agent sets one.
 */
public final class LogFactory {

    public static volatile Logger remoteLogger;

    private LogFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new AndroidLogger(clazz.getSimpleName());
    }

    public static void setRemoteLogger(Logger logger) {
        remoteLogger = logger;
    }

    public static class AndroidLogger extends BaseLogger {

        public final String tag;

        public AndroidLogger(String tag) {
            super(null);
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public Logger getDelegate() {
            return remoteLogger;
        }

        @Override
        public void writeLog(char level, String message, Throwable e, Object... args) {
            String text = format(message, args);
            if (e != null) {
                text = text + '\n' + Log.getStackTraceString(e);
            }
            Log.println(priority(level), tag, String.valueOf(text));
        }

        public static int priority(char level) {
            switch (level) {
                case 'v': return Log.VERBOSE;
                case 'd': return Log.DEBUG;
                case 'w': return Log.WARN;
                case 'e': return Log.ERROR;
                default: return Log.INFO; // 'i', and 's' (reported to the server)
            }
        }
    }
}

/*
 * Prints log records to standard output as "level tag: message stacktrace" lines. writeLog formats
 * the message with its arguments, turns the throwable into stack-trace text through
 * stackTraceToString, and passes both to printLine. The superclass is constructed with a
 * SilentLogger, a RemoteLogger whose log method discards every call.
 */
package com.soltefen.mobile.log;

import com.soltefen.mobile.logging.BaseLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public abstract class AbstractConsoleLogger extends BaseLogger {

    public static final String LOG_FORMAT = "%s %s: %s %s";

    public AbstractConsoleLogger() {
        super(new SilentLogger());
    }

    public static void printLine(String level, String tag, String msg, String throwableMessage) {
        System.out.println(String.format(LOG_FORMAT, level, tag, msg, throwableMessage));
    }

    /**
     * Returns "" for a null throwable. It also returns "" when any link in the cause chain is an
     * UnknownHostException, so those failures print with no trace. Otherwise it returns the full
     * printed stack trace.
     */
    public final String stackTraceToString(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof UnknownHostException) {
                return "";
            }
            cause = cause.getCause();
        }
        StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        // Flushing before toString makes sure everything printStackTrace wrote has reached the
        // StringWriter.
        printWriter.flush();
        return result.toString();
    }

    @Override
    public void writeLog(char level, String message, Throwable e, Object... args) {
        final String tag = getTag();
        final String errorMsg = stackTraceToString(e);
        // Formatting runs only when both args and message are non-null. A null message is printed
        // as the text "null" by the %s format.
        if (args != null) {
            if (message != null) {
                message = String.format(BaseLogger.MESSAGE_FORMAT, message, args);
            }
        }
        printLine(String.valueOf(level), tag, message, errorMsg);
    }

    /**
     * Passes a null locale and verbose=true to RemoteLogger, and overrides log so that nothing is
     * buffered or dispatched.
     */
    public static class SilentLogger extends RemoteLogger {

        public SilentLogger() {
            super(null, true);
        }

        @Override
        public void log(char level, String message, Throwable t, Object... args) {
            // DO NOTHING
        }
    }

}

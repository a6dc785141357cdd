package com.soltefen.mobile.logging;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A logger with a tag that writes each message through {@link #writeLog} and hands it on to its delegate
 * (the logger that keeps messages for the server).
 */
public abstract class BaseLogger implements Logger {

    /** The message and its arguments, for a message that its arguments don't fit. */
    public static final String MESSAGE_FORMAT = "%s %s";

    public final Logger delegate;
    public final Map<String, Long> timeStamps = new ConcurrentHashMap<>();

    public BaseLogger(Logger delegate) {
        this.delegate = delegate;
    }

    public abstract String getTag();

    public abstract void writeLog(char level, String message, Throwable e, Object... args);

    @Override
    public void log(char level, String message, Object... args) {
        Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        log(level, message, t, args);
    }

    @Override
    public void log(char level, String message, Throwable t, Object... args) {
        writeLog(level, message, t, args);
        Logger next = getDelegate();
        if (next != null) {
            next.log(level, message, t, args);
        }
    }

    public Logger getDelegate() {
        return delegate;
    }

    public static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(Locale.US, message, args);
        } catch (RuntimeException e) {
            return String.format(MESSAGE_FORMAT, message, Arrays.toString(args));
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return Log.isLoggable(getTag(), Log.DEBUG);
    }

    @Override
    public String toString(byte[] bytes) {
        return Arrays.toString(bytes);
    }

    @Override
    public void logViewHierarchy(View root) {
        logView(root, "");
    }

    public final void logView(View view, String indent) {
        if (view == null) {
            return;
        }
        log('d', "%s%s", indent, view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                logView(group.getChildAt(i), indent + "  ");
            }
        }
    }

    @Override
    public void logClassHierarchy(Class<?> clazz) {
        StringBuilder hierarchy = new StringBuilder();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            hierarchy.append(hierarchy.length() == 0 ? "" : " > ").append(c.getName());
        }
        log('d', "class hierarchy: %s", hierarchy);
    }

    @Override
    public void logTimeStampBefore(String tag) {
        timeStamps.put(tag, System.nanoTime());
    }

    @Override
    public void logTimeStampAfter(String tag) {
        Long start = timeStamps.remove(tag);
        if (start != null) {
            log('d', "%s took %d ms", tag, (System.nanoTime() - start) / 1000000L);
        }
    }
}

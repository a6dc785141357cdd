package com.soltefen.mobile.logging;

import android.view.View;

/**
 * Logging of the SDK. Levels: 'v', 'd', 'i', 'w', 'e', and 's' (also reported to the server).
 * Messages are {@link String#format} patterns.
 */
public interface Logger {

    void log(char level, String message, Object... args);

    void log(char level, String message, Throwable t, Object... args);

    boolean isDebugEnabled();

    String toString(byte[] bytes);

    void logViewHierarchy(View root);

    void logClassHierarchy(Class<?> clazz);

    void logTimeStampBefore(String tag);

    void logTimeStampAfter(String tag);
}

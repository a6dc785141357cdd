package com.soltefen.mobile.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {

    public static final String JUNIT_PACKAGE_PREFIX = "org.junit.";

    public static int countStackClasses(String packageTxt) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int count = 0;
        for (StackTraceElement stackTraceElement : stack) {
            String fullCls = stackTraceElement.getClassName();
            if (fullCls.contains(packageTxt)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the printed stack trace without its first line.
     */
    public static String stackTraceText(final Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTraceTxt = sw.toString();

        int newLine = stackTraceTxt.indexOf("\n");

        return stackTraceTxt.substring(newLine + 1);
    }

    public static String formatStackTrace(final StackTraceElement[] stackTrace) {
        StringBuilder buffer = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTrace) {
            buffer.append(stackTraceElement.toString())
                    .append("\n");
        }

        return buffer.toString();
    }

    public static boolean isRunningUnderJUnit() {
        return hasStackClass(JUNIT_PACKAGE_PREFIX);
    }

    public static boolean hasStackFrame(String packageTxt, String method) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stack) {
            String fullCls = stackTraceElement.getClassName();
            String currentMethod = stackTraceElement.getMethodName();
            if (fullCls.contains(packageTxt)) {
                if (currentMethod.contains(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int countStackMethods(String method) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int count = 0;
        for (StackTraceElement stackTraceElement : stack) {
            String currentMethod = stackTraceElement.getMethodName();
            if (currentMethod.contains(method)) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasStackClass(String packageTxt) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stack) {
            String fullCls = stackTraceElement.getClassName();
            if (fullCls.contains(packageTxt)) {
                return true;
            }
        }
        return false;
    }
}

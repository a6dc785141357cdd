package com.soltefen.mobile.anr;

/**
 * A AnrException created in case an ANR condition is detected.
 * The Exception uses the Stack trace collected by the AnrDetector
 */
public class AnrException  extends Exception{

    /**
     * A constructor for the class
     * @param elements A stack trace of the exception
     */
    public AnrException(StackTraceElement[] elements)
    {
        // The message is fixed. The stack trace is replaced, so it shows the main thread's frames
        // and not where this object was built.
        super("Application Not Responding");
        setStackTrace(elements);
    }

}

/*
 * A thread without a Looper gets null here, so it counts as off the main thread.
 */
package com.soltefen.mobile.tasks;

import android.os.Looper;

public class MainThreadChecker implements UiExecutor.ThreadChecker {

    @Override
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

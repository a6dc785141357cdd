/*
 * Running sums of duration and size that event sends add to during a batch; nothing here resets
 * them.
 */
package com.soltefen.mobile.dispatch;

public class DispatchTotals {
    public long duration;
    public long size;

    public long getDuration() {
        return duration;
    }

    public void addDuration(long duration) {
        this.duration += duration;
    }


    public long getSize() {
        return size;
    }

    public void addSize(long size) {
        this.size += size;
    }
}

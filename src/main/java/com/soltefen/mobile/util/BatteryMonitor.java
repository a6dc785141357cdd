package com.soltefen.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.ref.WeakReference;

public class BatteryMonitor {
    public static final Logger logger = LogFactory.getLogger(BatteryMonitor.class);
    public static final int UNKNOWN_VALUE = -1;
    public WeakReference<Context> contextRef;
    public float batteryLevel;
    public long lastUpdateTime;

    public BatteryMonitor(Context context) {
        this.lastUpdateTime = 0;
        this.batteryLevel = UNKNOWN_VALUE;
        this.contextRef = new WeakReference<>(context);
    }

    public final float readBatteryLevel() {
        Context context = contextRef.get();

        if (context != null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, UNKNOWN_VALUE);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, UNKNOWN_VALUE);

                if (level != UNKNOWN_VALUE && scale != UNKNOWN_VALUE) {
                    return (float) level / scale;
                }
            }
        }

        return UNKNOWN_VALUE;
    }

    public static final int REFRESH_INTERVAL_MS = 60000;

    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }
    public float refreshBatteryLevel() {

        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastUpdateTime) > REFRESH_INTERVAL_MS) {
            lastUpdateTime = currentTime;
            batteryLevel = readBatteryLevel();
            logger.log('d', "Battery level %f", batteryLevel);
        }

        return batteryLevel;
    }
}

/*
 * Reads the launching intent of each started activity and, when it is a VIEW intent carrying a
 * data URI, passes that URI's text to the DeviceInfo sender as referrer info. The text is cut to
 * maxUrlLength characters, which load reads from the referrerMonitor sub-config and which starts
 * at 4096. The other lifecycle callbacks only log.
 */
package com.soltefen.mobile.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.JsonStringerMarker;

import java.util.Collection;

/**
 *
 * Detects and sends data about the application's referrer.
 *
 *
 */
@JsonStringerMarker()
public class ReferrerMonitor implements LifecycleListeners.ActivityLifecycleListener, FeatureSource {
    
    public static final Logger LOG = LogFactory.getLogger(ReferrerMonitor.class);

    public static final String REFERRER_MONITOR_KEY = "referrerMonitor";
    public static final String MAX_URL_LENGTH_KEY = "maxReferrerUrlLength";
    public static final int DEFAULT_MAX_URL_LENGTH = 4096;

    public final DeviceInfo sender;
    
    /**
     * Volatile, so a limit written by load is seen by handleAppLink even when they run on
     * different threads.
     */
    public volatile int maxUrlLength = DEFAULT_MAX_URL_LENGTH;

    public ReferrerMonitor(DeviceInfo sender) {
        this.sender = sender;
    }

    public final void handleAppLink(Intent intent) {
        String intentAction = intent.getAction();
        Uri intentData = intent.getData();
        
        // Only VIEW intents with a data URI count as app links; any other intent is ignored
        // without logging.
        if (Intent.ACTION_VIEW.equals(intentAction) && intentData != null) {
            // There is some app data (URL scheme) that was sent to this app
            LOG.log('i', "received appLinkData");
            String appLinkData = intentData.toString();
            // Cut out data if it is too long
            if (!TextUtils.isEmpty(appLinkData) && appLinkData.length() > maxUrlLength) {
                LOG.log('w', "cut referrer url:" + appLinkData);
                appLinkData = appLinkData.substring(0, maxUrlLength);
            }
            LOG.log('i', "send referrer event, appLinkData =" + appLinkData);
            sender.setReferrerInfo(appLinkData);
        }
    }

    @Override
    public void load(ConfigNode configNode) {
        ConfigNode referrerMonitorConfig = configNode.subConfig(REFERRER_MONITOR_KEY);
        // DEFAULT_MAX_URL_LENGTH is passed as the fallback value when the sub-config has no
        // maxReferrerUrlLength key.
        maxUrlLength = referrerMonitorConfig.getOrDefault(MAX_URL_LENGTH_KEY, DEFAULT_MAX_URL_LENGTH);
    }

    @Override
    public void onActivityStart(Object source, Activity activity, String name) {
        // Guards against a null activity or intent, because handleAppLink calls methods on the
        // intent without checking it.
        if (activity != null && activity.getIntent() != null) {
            this.handleAppLink(activity.getIntent());
        }
    }

    @Override
    public void onActivityStop(Object source, Activity activity, String name) {
        LOG.log('d', "onActivityStarted");

    }

    @Override
    public void onActivityPause(Object source, Activity activity, String name) {
        LOG.log('d', "onActivityAppear");
    }

    @Override
    public void onActivityResume(Object source, Activity activity, String name) {
        LOG.log('d', "onActivityResumed");
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

}

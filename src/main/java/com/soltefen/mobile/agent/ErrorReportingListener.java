/*
 * Listener that receives Throwables and also acts as a FeatureSource.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.config.FeatureSource;

public interface ErrorReportingListener extends FeatureSource {

    void onError(Throwable t);
}

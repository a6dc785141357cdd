/*
 * Lists agent features, such as those AgentConfigLoader checks through FeatureCapabilities, each
 * fixed to a sample percent between 0 and 100 and read through getSamplePercent.
 */
package com.soltefen.mobile.agent;

public enum Feature {

    rawCapture(0), contentCapture(0), okhttpCapture(0), cpuProfiling(100), persistence(100), anrDetection(0),
    locationReporting(100), uploadByIds(0), batchReporting(100), clickmap(20), performanceThresholds(100),
    threadExecutor(0), maskingInfo(0);

    public final int samplePercent;

    Feature(int samplePercent){
        this.samplePercent = samplePercent;
    }

    /**
     * Get sample percent.
     * @return sample percent.
     */
    public int getSamplePercent() {
        return samplePercent;
    }
}

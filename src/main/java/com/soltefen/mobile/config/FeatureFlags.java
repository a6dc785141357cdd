/*
 * Mutable pair of switches for recording and uploading, both on by default, with plain getters and
 * setters and no other logic.
 */
package com.soltefen.mobile.config;

public class FeatureFlags {
    public boolean recordingEnabled = true;
    public boolean uploadingEnabled = true;

    public void setUploadingEnabled(boolean uploadingEnabled) {
        this.uploadingEnabled = uploadingEnabled;
    }

    public boolean isUploadingEnabled() {
        return uploadingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }
}

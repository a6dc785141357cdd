/*
 * Lets session evaluation continue only while the "session_recording" feature flag is enabled, and
 * otherwise asks for propagation to stop.
 */
package com.solraren.android.sdk

internal class SessionRecordingFlagCheck(
    private val featureFlagHolder: SdkConfig,
) : () -> SessionGateResult {
    override fun invoke(): SessionGateResult {
        val isSessionRecordingEnabled = featureFlagHolder.featureFlags.isFeatureFlagEnabled("session_recording")

        return when {
            isSessionRecordingEnabled -> SessionGateResult.EVALUATE
            else -> SessionGateResult.PROPAGATE_STOP
        }
    }
}

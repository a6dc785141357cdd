package com.solraren.android.sdk

import com.solraren.android.core.features.config.Configuration

internal class SdkConfig(val featureFlags: Configuration.FeatureFlags)
